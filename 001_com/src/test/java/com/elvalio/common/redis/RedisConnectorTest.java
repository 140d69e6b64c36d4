/*
 * Builds a config with a key store, which makes RedisConnector reach the cluster over TLS. The
 * test then writes one key and reads it back to prove the connection works. The class-level
 * timeout bounds each test at 30 seconds.
 */
package com.elvalio.common.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elvalio.common.config.Config;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import redis.clients.jedis.JedisCluster;

/**
 * Runs against the TLS cluster that scripts/start-redis-clusters.sh starts on 127.0.0.1:7011.
 */
@Timeout(30)
class RedisConnectorTest {

    @Test
    void configWithKeyStoreConnectsOverTls() throws Exception {
        Config config = new Config();
        config.redisIP = "127.0.0.1";
        config.redisPort = 7011;
        // The path is relative, so the test must run from the module directory; the same file
        // provides both the key and the trusted certificates.
        config.redisKeystorePath = "../testkeys/test.p12";
        config.redisKeystorePass = "testpass";
        config.redisKeystoreAliasPass = "testpass";

        JedisCluster cluster = RedisConnector.getConnector(config).getJedisCluster();
        cluster.set("connector-test", "over tls");
        assertEquals("over tls", cluster.get("connector-test"));
    }

}
