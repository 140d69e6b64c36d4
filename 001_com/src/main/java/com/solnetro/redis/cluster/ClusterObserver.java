/*
 * Keeps a queue of ready JedisCluster clients for one Redis cluster reached through a single entry
 * address, and reads that cluster's node list. The constructors resolve the entry host and build
 * the "ip:port" key. getClusterConnection hands out a queued client and submits Connector tasks to
 * a 20-thread pool to refill the queue, and freeConnection puts a client back. loadClusterNodes
 * borrows one client, fetches the CLUSTER NODES text, turns each line into a Node and marks the
 * node whose address equals the entry key as myNode. Until it has done so, saveSlotKeyForTable
 * records keys only in the per-table map.
 */
package com.solnetro.redis.cluster;

import com.solnetro.websocket.ssl.SSLConfiguration;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Connection;
import redis.clients.jedis.ConnectionPool;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;

public class ClusterObserver {
    /**
     * Queue target used by the two constructors that take no count.
     */
    private static final int MAX_FREE_CLUSTER_CONNECTION = 10;
    /**
     * Static and shared by every instance; it only numbers the logger names.
     */
    private static int ID = 0;
    private final ArrayList<Node> clusterNodes = new ArrayList<>();
    private String entryNodeAddress;
    private Node myNode;
    private Logger logger;
    private Set<HostAndPort> clusterAddresses;
    private String redisPassword;
    private ConcurrentHashMap<String, Set<String>> tableToSlotKey;
    private int maxConnectionCount;
    private SSLConfiguration sslConfiguration;
    private LinkedBlockingQueue<JedisCluster> freeConnections;
    private ExecutorService executorService;

    private void init(String redisHost, int redisPort, String redisPassword, int maxConnectionCount) {
        this.logger = LoggerFactory.getLogger("ClusterObserver[" + ID++ + "]");
        clusterAddresses = new HashSet<>();

        try {
            // Resolved to a literal IP so entryNodeAddress can equal the "ip:port" keys compared
            // in loadClusterNodes; an unknown host is only logged, leaving entryNodeAddress null
            // and clusterAddresses empty.
            String hostAddress = InetAddress.getByName(redisHost).getHostAddress();
            this.entryNodeAddress = hostAddress + ":" + redisPort;

            HostAndPort hostAndPort = new HostAndPort(hostAddress, redisPort);
            clusterAddresses.add(hostAndPort);
        } catch (UnknownHostException e) {
            logger.error("Exception", e);
        }

        this.redisPassword = redisPassword;
        this.tableToSlotKey = new ConcurrentHashMap<>();
        this.maxConnectionCount = maxConnectionCount;
        this.freeConnections = new LinkedBlockingQueue<>();
        this.executorService = Executors.newFixedThreadPool(20);
    }

    public ClusterObserver(String entryNodeAddress, String redisPassword) {
        String[] parts = entryNodeAddress.split(":");
        init(parts[0].trim(), Integer.parseInt(parts[1].trim()), redisPassword, MAX_FREE_CLUSTER_CONNECTION);
    }

    public ClusterObserver(String redisHost, int redisPort, String redisPassword) {
        init(redisHost, redisPort, redisPassword, MAX_FREE_CLUSTER_CONNECTION);
    }

    public ClusterObserver(String redisHost, int redisPort, String redisPassword, int maxConnectionCount) {
        init(redisHost, redisPort, redisPassword, maxConnectionCount);
    }

    public void setSslConfiguration(SSLConfiguration sslConfiguration) {
        this.sslConfiguration = sslConfiguration;
    }

    public void loadClusterNodes() {
        logger.debug("Loading cluster nodes. entryNodeAddress: '" + entryNodeAddress + "'");

        JedisCluster jedisCluster = getClusterConnection();
        Map<String, ConnectionPool> nodes = null;
        // Up to three attempts, one second apart, while the client reports no nodes; after the
        // third attempt the possibly empty map is used as is.
        for (int i = 0; i < 3; i++) {
            nodes = jedisCluster.getClusterNodes();
            logger.debug("Cluster nodeCount: " + nodes.size());
            if (nodes.size() > 0)
                break;

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }

        String nodeList = null;
        Set<String> keySet = nodes.keySet();
        // The first pool that yields a connection supplies the node text; a failing pool is logged
        // and the next one is tried.
        for (String address : keySet) {
            ConnectionPool jedisPool = nodes.get(address);
            try (Connection connection = jedisPool.getResource()) {
                Jedis jedis = new Jedis(connection);
                nodeList = jedis.clusterNodes();
                logger.debug("Key: " + keySet + " nodeData:\n" + nodeList);
                break;
            } catch (Exception ex) {
                logger.error("Exception while getting node information", ex);
            }
        }
        // Given back before parsing, so the client returns to the queue even when the exception
        // below is thrown.
        freeConnection(jedisCluster);

        if (nodeList == null) {
            logger.error("Can't get cluster nodes. Exiting");
            throw new UnsupportedOperationException("Can't get cluster nodes. May be not cluster");
        }

        // myNode is not reset here, so it keeps its earlier value when no line matches
        // entryNodeAddress.
        clusterNodes.clear();
        String[] nodeLines = nodeList.split("\n");
        for (String nodeLine : nodeLines) {
            Node node = new Node(nodeLine);
            clusterNodes.add(node);

            String nodeKey = node.getHostIpPort();
            if (nodeKey.equals(entryNodeAddress)) {
                this.myNode = node;
                logger.debug("Setting my node: " + this.myNode);
            }

            // The client's map is keyed by "host:port"; a node missing from it gets null.
            node.setConnection(nodes.get(nodeKey));
        }
    }

    public JedisCluster getClusterConnection() {

        JedisCluster jedisCluster = freeConnections.poll();

        // With a maximum of 10 and 4 clients left after the poll, 6 Connector tasks are submitted;
        // tasks still running from earlier calls are not counted.
        int requiredFreeConnection = maxConnectionCount - freeConnections.size();
        while (requiredFreeConnection-- > 0) {
            Connector connector = new Connector(freeConnections, clusterAddresses, redisPassword, sslConfiguration);
            executorService.submit(connector);
        }

        if (jedisCluster == null) {
            try {
                // Blocks until some Connector offers a client; if interrupted, null is returned.
                jedisCluster = freeConnections.take();
            } catch (InterruptedException e) {
                logger.error("Exception while getting free connection", e);
            }
        }

        return jedisCluster;
    }

    public ArrayList<Node> getClusterNodes() {
        return clusterNodes;
    }

    public Node getMyNode() {
        return myNode;
    }

    public void freeConnection(JedisCluster jedisCluster) {
        if (jedisCluster == null) {
            return;
        }

        // With a maximum of 10, returned clients are closed once the queue already holds 20.
        if (freeConnections.size() >= maxConnectionCount * 2) {
            jedisCluster.close();
        } else {
            freeConnections.offer(jedisCluster);
        }
    }

    /**
     * Returns null for a null name and for a table with no saved keys.
     */
    public Set<String> getSlotKeysForTable(String tableName) {
        if (tableName != null)
            return this.tableToSlotKey.get(tableName);

        return null;
    }

    public boolean saveSlotKeyForTable(String tableName, String slotKey) {
        if (tableName == null || tableName.isEmpty() || slotKey == null || slotKey.isEmpty())
            return false;

        // myNode is set only when loadClusterNodes has matched the entry node; without it only the
        // table's own set below is kept.
        if (getMyNode() != null)
            getMyNode().saveSlotKeyIfMine(tableName, slotKey);
        Set<String> keyList = tableToSlotKey.computeIfAbsent(tableName, k -> new HashSet<>());
        // True only when the key was not yet in the table's set.
        return keyList.add(slotKey);
    }
}
