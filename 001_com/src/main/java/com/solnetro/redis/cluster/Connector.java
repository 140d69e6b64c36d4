/*
 * Builds one JedisCluster client per call and puts it into the queue it shares with
 * ClusterObserver, which runs it on its executor and ignores the returned Future. Each client gets
 * a pool allowing 5 to 100 idle connections and a 5-second borrow wait. When the SSL configuration
 * names a keystore file, the client uses TLS with a socket factory from SSLContextFactory;
 * otherwise it connects with a password and fixed timeouts.
 */
package com.solnetro.redis.cluster;

import com.solnetro.websocket.ssl.SSLConfiguration;
import com.solnetro.websocket.ssl.SSLContextFactory;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Connection;
import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisClientConfig;
import redis.clients.jedis.JedisCluster;

public class Connector implements Callable<JedisCluster> {
	/**
	 * Static and shared by all instances; it only numbers the log lines.
	 */
	private static int clusterConnectionCount = 0;
	private final LinkedBlockingQueue<JedisCluster> clusterConnections;
	private static final Logger logger = LoggerFactory.getLogger(Connector.class);
	private final Set<HostAndPort> jedisClusterAddresses;
	private final String redisPassword;
	private final SSLConfiguration sslConfiguration;

	public Connector(LinkedBlockingQueue<JedisCluster> clusterConnections, Set<HostAndPort> jedisClusterAddresses,
			String redisPassword, SSLConfiguration configuration) {
		this.clusterConnections = clusterConnections;
		this.jedisClusterAddresses = jedisClusterAddresses;
		this.redisPassword = redisPassword;
		this.sslConfiguration = configuration;
	}

	@Override
	public JedisCluster call() throws Exception {
		GenericObjectPoolConfig<Connection> poolConfig = new GenericObjectPoolConfig<Connection>();

		poolConfig.setMinIdle(5);
		poolConfig.setMaxIdle(100);
		poolConfig.setMaxWait(Duration.ofMillis(5000));
		int count = ++clusterConnectionCount;
		JedisCluster jedisCluster;

		if (sslConfiguration != null && sslConfiguration.getKeyStoreFilePath() != null) {
			// These setters change the caller's SSLConfiguration object itself, so every other
			// holder of that object sees the new values.
			sslConfiguration.setTrustAllCerts(false);
			sslConfiguration.setUseKeystoreFile(true);
			JedisClientConfig jedisClientConfig = DefaultJedisClientConfig.builder().password(redisPassword).ssl(true)
					.sslSocketFactory(SSLContextFactory.createSSLContext(sslConfiguration).getSocketFactory()).build();

			long startTime = System.currentTimeMillis();
			logger.debug("Creating new connection [" + count + "] to redis cluster: " + jedisClusterAddresses);

			// The 3 is Jedis's maximum number of attempts for each command.
			jedisCluster = new JedisCluster(jedisClusterAddresses, jedisClientConfig, 3, poolConfig);

			long endTime = System.currentTimeMillis();
			logger.debug("Created new cluster connection [" + count + "] to: " + jedisClusterAddresses + " timeTaken: " + (endTime - startTime));
		} else {
			long startTime = System.currentTimeMillis();
			logger.debug("Creating new connection [" + count + "] to redis cluster: " + jedisClusterAddresses);

			// A 5000 ms connect timeout, a 60000 ms socket timeout and 3 attempts for each
			// command.
			jedisCluster = new JedisCluster(jedisClusterAddresses, 5000, 60000, 3,  redisPassword, poolConfig);

			long endTime = System.currentTimeMillis();
			logger.debug("Created new cluster connection [" + count + "] to: " + jedisClusterAddresses + " timeTaken: " + (endTime - startTime));
		}

		// Offering to an unbounded LinkedBlockingQueue never fails, and it wakes a caller blocked
		// in take().
		clusterConnections.offer(jedisCluster);
		return jedisCluster;
	}
}
