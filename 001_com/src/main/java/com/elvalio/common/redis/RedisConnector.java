/*
 * Keeps one process-wide Redis cluster connector, created lazily under a class lock so that
 * concurrent first calls build it only once. The constructor builds an SSL configuration from the
 * keystore settings, hands it to a cluster observer, and loads the cluster nodes before any
 * connection is requested.
 */
package com.elvalio.common.redis;

import com.solnetro.redis.cluster.ClusterObserver;
import com.solnetro.websocket.ssl.SSLConfiguration;
import com.elvalio.common.config.Config;

import redis.clients.jedis.JedisCluster;

public class RedisConnector {

    private static RedisConnector connector = null;

    private final ClusterObserver clusterObserver;

    /**
     * Only the first successful call's config is used, and later calls ignore their argument. If
     * construction throws, connector stays null and the next call tries again.
     */
    public static RedisConnector getConnector(Config config) throws Exception {
        if (connector == null) {
            synchronized (RedisConnector.class) {
                if (connector == null) {
                    connector = new RedisConnector(config);
                }
            }
        }
        return connector;
    }

    private RedisConnector(Config config) throws Exception {
        SSLConfiguration sslConfiguration = SSLConfiguration.builder()
                .keyStoreFilePath(config.redisKeystorePath)
                .keyStoreFilePassword(config.redisKeystorePass)
                .keyStoreKeyPassword(config.redisKeystoreAliasPass)
                .build();
        clusterObserver = new ClusterObserver(config.redisIP, config.redisPort, config.redisPass, 10);
        clusterObserver.setSslConfiguration(sslConfiguration);
        clusterObserver.loadClusterNodes();
    }

    public JedisCluster getJedisCluster() {
        return clusterObserver.getClusterConnection();
    }

}
