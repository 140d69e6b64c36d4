/*
 * Opens a TLS client socket to a fixed address and port. A null configuration is replaced by a
 * default one from the builder. connect builds the context, opens the socket and runs the
 * handshake; getSocket returns null before connect.
 */
package com.solnetro.websocket.client;

import com.solnetro.websocket.ssl.SSLConfiguration;
import com.solnetro.websocket.ssl.SSLContextFactory;

import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ClientWebsocket {
	private SSLSocket sslClientSocket;
	private SSLConfiguration sslConfiguration;
	private final InetAddress remoteAddress;
	private final int remotePort;

	public ClientWebsocket(InetAddress remoteAddress, int remotePort, SSLConfiguration sslConfiguration) {
		this.remoteAddress = remoteAddress;
		this.remotePort = remotePort;
		this.sslConfiguration = sslConfiguration;
		
		if(this.sslConfiguration == null) {
			this.sslConfiguration = SSLConfiguration.builder().build();
		}
	}
	
	public void connect() throws Exception {
		SSLContext sslContext = SSLContextFactory.createSSLContext(sslConfiguration);
		SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

		sslClientSocket = (SSLSocket) sslSocketFactory.createSocket(remoteAddress, remotePort);
		// Started here so certificate or protocol errors are thrown from connect rather than from
		// the first read or write.
		sslClientSocket.startHandshake();
	}
	
	public Socket getSocket() {
		return sslClientSocket;
	}
}
