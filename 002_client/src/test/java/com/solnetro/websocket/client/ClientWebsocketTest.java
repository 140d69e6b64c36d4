/*
 * Tests ClientWebsocket.connect with a timeout. Against a TLS ServerWebsocket it delivers one
 * line. Against a plain socket that accepts TCP but never speaks TLS, it gives up with
 * SocketTimeoutException.
 */
package com.solnetro.websocket.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.solnetro.websocket.server.ServerWebsocket;
import com.solnetro.websocket.ssl.SSLConfiguration;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

class ClientWebsocketTest {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @Test
    void connectWithTimeoutSendsALineToTheServer() throws Exception {
        ServerWebsocket server = new ServerWebsocket(LOOPBACK, 0, SSLConfiguration.builder().useKeystoreFile(true)
                .keyStoreFilePath("../testkeys/test.p12").keyStoreFilePassword("testpass").keyStoreKeyPassword("testpass").build());
        server.bind();
        // Accept and read run off the test thread so connect can proceed at the same time;
        // try-with-resources closes the server's socket after one line.
        CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
            try (SSLSocket peer = server.accept()) {
                return new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        ClientWebsocket client = new ClientWebsocket(LOOPBACK, ((InetSocketAddress) server.getLocalSocketAddress()).getPort(), null);
        client.connect(5000);
        client.getSocket().getOutputStream().write("hello\n".getBytes());
        assertEquals("hello", received.get(10, TimeUnit.SECONDS));
        client.getSocket().close();
        server.close();
    }

    @Test
    void connectWithTimeoutGivesUpOnAServerThatNeverAnswersTheHandshake() throws Exception {
        // Backlog 1 and no accept call: the TCP connection still completes, but nothing ever
        // answers the TLS handshake.
        try (ServerSocket silent = new ServerSocket(0, 1, LOOPBACK)) {
            ClientWebsocket client = new ClientWebsocket(LOOPBACK, silent.getLocalPort(), null);
            // The preemptive 5-second limit turns a hang into a failure, while 300 ms is the
            // connect timeout under test.
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(SocketTimeoutException.class, () -> client.connect(300)));
        }
    }

}
