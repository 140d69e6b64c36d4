/*
 * Opens a TLS client connection to a fixed host and port, building a fresh SSL context from the
 * stored configuration on each connect. The constructor records the target and fills in a default
 * configuration when none is given; either connect overload creates the socket and completes the
 * handshake, and getSocket then exposes it.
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

        // A default-built configuration replaces null, so the context factory always receives a
        // configuration.
        if (this.sslConfiguration == null) {
            this.sslConfiguration = SSLConfiguration.builder().build();
        }
    }

    public void connect() throws Exception {
        SSLContext sslContext = SSLContextFactory.createSSLContext(sslConfiguration);
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        this.sslClientSocket = (SSLSocket) sslSocketFactory.createSocket(this.remoteAddress, this.remotePort);
        // Forcing the handshake here makes TLS failures throw from connect rather than on first
        // use.
        this.sslClientSocket.startHandshake();
    }

    public void connect(int timeout) throws Exception {
        SSLContext sslContext = SSLContextFactory.createSSLContext(sslConfiguration);
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        this.sslClientSocket = (SSLSocket) sslSocketFactory.createSocket(this.remoteAddress, this.remotePort);
        // Set before the handshake, so handshake reads are bounded too; zero means wait
        // indefinitely.
        this.sslClientSocket.setSoTimeout(timeout);
        this.sslClientSocket.startHandshake();
    }

    /**
     * Null until a connect call has succeeded.
     */
    public Socket getSocket() {
        return this.sslClientSocket;
    }

}
