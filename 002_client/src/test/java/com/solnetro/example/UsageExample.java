/*
 * Starts a TLS server on an ephemeral loopback port in a daemon thread. For each command-line
 * argument, a client connects, sends one JSON line and reads one line back. The server parses the
 * line as a request, stores a fresh serialized nonce under nonce:user:imei in the Redis Cluster
 * reached through RedisConnector, and answers with a basic message carrying status 200. One key
 * store configures both the Redis TLS link and the server's certificate.
 */
package com.solnetro.example;

import com.elvalio.common.config.Config;
import com.elvalio.common.error.KeyNotFoundException;
import com.elvalio.common.model.RequestDTO;
import com.elvalio.common.model.ResponseDTO;
import com.elvalio.common.model.SystemNonce;
import com.elvalio.common.model.UserIdentifier;
import com.elvalio.common.redis.RedisConnector;
import com.elvalio.common.util.MessageGenerator;
import com.google.gson.JsonObject;
import com.solnetro.websocket.client.ClientWebsocket;
import com.solnetro.websocket.server.ServerWebsocket;
import com.solnetro.websocket.ssl.SSLConfiguration;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import redis.clients.jedis.JedisCluster;

/**
 * Usage example, run as README shows: for each argument user@device (the user name may be empty) a client sends the
 * user's basic message over TLS; the server parses it, keeps a new nonce for the sender in the Redis Cluster, and answers.
 * Settings: system properties redis.host, redis.port, keystore and keystore.password, with loopback defaults.
 */
public class UsageExample {

    public static void main(String[] args) throws Exception {
        Config config = new Config();
        config.redisIP = System.getProperty("redis.host", "127.0.0.1");
        config.redisPort = Integer.getInteger("redis.port", 7011);
        config.redisKeystorePath = System.getProperty("keystore", "../testkeys/test.p12");
        config.redisKeystorePass = System.getProperty("keystore.password", "testpass");
        // The alias password is set to the store password, which must hold for whatever key store
        // is given.
        config.redisKeystoreAliasPass = config.redisKeystorePass;
        JedisCluster cluster = RedisConnector.getConnector(config).getJedisCluster();

        InetAddress loopback = InetAddress.getLoopbackAddress();
        ServerWebsocket server = new ServerWebsocket(loopback, 0, SSLConfiguration.builder().useKeystoreFile(true)
                .keyStoreFilePath(config.redisKeystorePath).keyStoreFilePassword(config.redisKeystorePass)
                .keyStoreKeyPassword(config.redisKeystoreAliasPass).build());
        server.bind();
        Thread serverThread = new Thread(() -> {
            while (true) {
                // Serves one request per connection: the socket closes after a single line is read
                // and answered.
                try (Socket socket = server.accept()) {
                    RequestDTO request = new RequestDTO();
                    request.init(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
                    UserIdentifier sender = request.getUserIdentifier();
                    System.out.println("server: request of type " + request.getType() + " from " + sender);
                    // The key combines user and device, so each user@device pair keeps one nonce,
                    // and every new request overwrites it.
                    String key = "nonce:" + sender.getUser() + ":" + sender.getImei();
                    String nonce = new SystemNonce().serialize();
                    cluster.set(key, nonce);
                    // Reading the value back and deserializing it shows the stored text
                    // round-trips through Redis.
                    System.out.println("server: stored " + nonce + ", read back " + SystemNonce.deserialize(cluster.get(key)));
                    // Arguments are in the order type, recipient, sender, device: the reply goes
                    // back to the requesting user and device and names server as its sender.
                    JsonObject response = MessageGenerator.getBasicMessageOfType(request.getType(), sender.getUser(), "server", sender.getImei());
                    response.addProperty("sts", 200);
                    new PrintWriter(socket.getOutputStream(), true).println(response);
                } catch (KeyNotFoundException e) {
                    System.out.println("server: refused: " + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // A daemon thread, so the endless accept loop cannot by itself keep the JVM running.
        serverThread.setDaemon(true);
        serverThread.start();

        int port = ((InetSocketAddress) server.getLocalSocketAddress()).getPort();
        for (String userAtDevice : args) {
            // Splits at the last '@', so alice@home gives user alice and device home; an argument
            // with no '@' gives -1, and substring(0, -1) then throws.
            int at = userAtDevice.lastIndexOf('@');
            ClientWebsocket client = new ClientWebsocket(loopback, port, null);
            // Five seconds bounds the connect, and as ClientWebsocketTest shows, that limit also
            // covers a handshake that never completes.
            client.connect(5000);
            new PrintWriter(client.getSocket().getOutputStream(), true).println(MessageGenerator.getBasicMessageOfType(1, "server",
                    userAtDevice.substring(0, at), userAtDevice.substring(at + 1)));
            String answer = new BufferedReader(new InputStreamReader(client.getSocket().getInputStream())).readLine();
            // readLine returns null when the server closed without answering, as it does after
            // refusing a request.
            if (answer != null) {
                ResponseDTO response = new ResponseDTO();
                response.init(answer);
                System.out.println("client: response with status " + response.getStatus() + " for " + response.getUserIdentifier());
            }
            client.getSocket().close();
        }
        // The cluster observer's worker threads would keep the process alive.
        System.exit(0);
    }

}
