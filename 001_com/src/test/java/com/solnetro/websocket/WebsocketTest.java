/*
 * Runs a TLS ServerWebsocket on an ephemeral loopback port and connects a ClientWebsocket to it.
 * The cases are a plain line exchange, required and optional client authentication, and a client
 * refusing the server's unknown certificate. The server's accept and handshake run in a
 * CompletableFuture so the client can connect on the test thread. closeServer runs after each test
 * and relies on bindAndMakeClient having set the server.
 */
package com.solnetro.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solnetro.websocket.client.ClientWebsocket;
import com.solnetro.websocket.server.ServerWebsocket;
import com.solnetro.websocket.ssl.SSLConfiguration;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WebsocketTest {
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	private ServerWebsocket server;
	private int port;

	static SSLConfiguration.SSLConfigurationBuilder withTestKey() {
		return SSLConfiguration.builder().useKeystoreFile(true).keyStoreFilePath("../testkeys/test.p12")
				.keyStoreFilePassword("testpass").keyStoreKeyPassword("testpass");
	}

	private ClientWebsocket bindAndMakeClient(SSLConfiguration serverConfiguration, SSLConfiguration clientConfiguration) throws Exception {
		// Port 0 lets the system pick a port; the real one is read back after bind and kept for
		// tests that connect a second client.
		server = new ServerWebsocket(LOOPBACK, 0, serverConfiguration);
		server.bind();
		port = ((InetSocketAddress) server.getLocalSocketAddress()).getPort();
		return new ClientWebsocket(LOOPBACK, port, clientConfiguration);
	}

	/** Accepts one connection and completes the server's side of the handshake. */
	private CompletableFuture<SSLSocket> acceptOne() {
		return CompletableFuture.supplyAsync(() -> {
			try {
				SSLSocket socket = server.accept();
				// Forces the server side of the handshake here, so a refused client shows up as
				// this future's failure instead of at the first read.
				socket.startHandshake();
				return socket;
			} catch (Exception e) {
				// get then throws ExecutionException whose cause is this RuntimeException, and the
				// original exception is the cause of that, as the client-auth test checks.
				throw new RuntimeException(e);
			}
		});
	}

	@AfterEach
	void closeServer() throws Exception {
		server.close();
	}

	@Test
	void clientSendsALineToTheServer() throws Exception {
		// Even with a null client configuration, the client must accept the server's test
		// certificate for this test to pass.
		ClientWebsocket client = bindAndMakeClient(withTestKey().build(), null);
		CompletableFuture<SSLSocket> accepted = acceptOne();
		client.connect();
		client.getSocket().getOutputStream().write("hello\n".getBytes());
		SSLSocket peer = accepted.get(10, TimeUnit.SECONDS);
		assertEquals("hello", new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine());
		client.getSocket().close();
	}

	@Test
	void serverThatNeedsClientAuthRefusesAClientWithoutKey() throws Exception {
		ClientWebsocket client = bindAndMakeClient(withTestKey().needClientAuth(true).build(), null);
		CompletableFuture<SSLSocket> refused = acceptOne();
		try {
			// Under TLS 1.3 the client may finish before the server's refusal reaches it.
			client.connect();
		} catch (SSLException earlyRefusal) {
		}
		// The server side fails because the keyless client offered no certificate.
		ExecutionException failure = assertThrows(ExecutionException.class, () -> refused.get(10, TimeUnit.SECONDS));
		assertInstanceOf(SSLHandshakeException.class, failure.getCause().getCause());

		ClientWebsocket keyed = new ClientWebsocket(LOOPBACK, port, withTestKey().build());
		CompletableFuture<SSLSocket> accepted = acceptOne();
		keyed.connect();
		// The keyed client presents a one-certificate chain taken from the test key store.
		assertEquals(1, accepted.get(10, TimeUnit.SECONDS).getSession().getPeerCertificates().length);
		keyed.getSocket().close();
	}

	@Test
	void serverThatWantsClientAuthAcceptsAClientWithoutKey() throws Exception {
		ClientWebsocket client = bindAndMakeClient(withTestKey().wantClientAuth(true).build(), null);
		CompletableFuture<SSLSocket> accepted = acceptOne();
		client.connect();
		// The server wants client auth but does not need it, so the handshake completes without a
		// client certificate.
		accepted.get(10, TimeUnit.SECONDS).close();
		client.getSocket().close();
	}

	@Test
	void clientWithoutTrustAllRefusesAnUnknownCertificate() throws Exception {
		ClientWebsocket client = bindAndMakeClient(withTestKey().build(), SSLConfiguration.builder().trustAllCerts(false).build());
		// Something must accept on the server for the client's handshake to start; the future
		// itself is never checked.
		acceptOne();
		// With trust-all off and no key store, the client keeps the JDK's default trust, which
		// does not hold the test certificate.
		assertThrows(SSLHandshakeException.class, client::connect);
	}

}
