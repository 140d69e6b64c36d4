/*
 * Wraps a TLS server socket bound to a given address and port, defaulting the configuration when
 * null. bind must run first: it creates the socket and applies client-authentication settings.
 * accept, close and getLocalSocketAddress throw NullPointerException before bind.
 */
package com.solnetro.websocket.server;

import com.solnetro.websocket.ssl.SSLConfiguration;
import com.solnetro.websocket.ssl.SSLContextFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketAddress;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

public class ServerWebsocket {
	private SSLServerSocket sslServerSocket;
	private SSLConfiguration sslConfiguration;
	private final InetAddress bindAddress;
	private final int bindPort;

	public ServerWebsocket(InetAddress bindAddress, int bindPort, SSLConfiguration sslConfiguration) {
		this.bindAddress = bindAddress;
		this.bindPort = bindPort;
		this.sslConfiguration = sslConfiguration;

		if (this.sslConfiguration == null) {
			this.sslConfiguration = SSLConfiguration.builder().build();
		}
	}

	public void bind() throws Exception {
		SSLContext sslContext = SSLContextFactory.createSSLContext(sslConfiguration);
		SSLServerSocketFactory sslServerSocketFactory = sslContext.getServerSocketFactory();
		// A backlog of 0 lets the implementation choose its default queue length.
		sslServerSocket = (SSLServerSocket) sslServerSocketFactory.createServerSocket(bindPort, 0, bindAddress);

		SSLParameters sslParameters = sslServerSocket.getSSLParameters();

		// When both flags are set, only "need" is applied; when neither is set, the socket keeps
		// its defaults.
		if (sslConfiguration.isNeedClientAuth()) {
			sslParameters.setNeedClientAuth(true);
		} else if(sslConfiguration.isWantClientAuth()) {
			sslParameters.setWantClientAuth(true);
		}
		
		// getSSLParameters returns a copy, so the changes above take effect only when set back
		// here.
		sslServerSocket.setSSLParameters(sslParameters);
	}

	public SSLSocket accept() throws IOException {
		return (SSLSocket) sslServerSocket.accept();
	}

	public void close() throws IOException {
		sslServerSocket.close();
	}

	public SocketAddress getLocalSocketAddress() {
		return sslServerSocket.getLocalSocketAddress();
	}
}
