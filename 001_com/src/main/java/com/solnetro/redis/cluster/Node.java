/*
 * Parses one CLUSTER NODES line into the node's id, address, flags and owned slot ranges. Callers
 * then record keys per table, but only when a key's CRC16 hash slot falls inside one of those
 * ranges. The constructor fixes the ranges once, and saveSlotKeyIfMine only reads them. Recording
 * writes to a concurrent map of concurrent sets, so it may be called from several threads.
 */
package com.solnetro.redis.cluster;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.ConnectionPool;
import redis.clients.jedis.util.JedisClusterCRC16;

/**
 * One node as given by a line of CLUSTER NODES:
 * {@code <id> <ip:port@cport[,hostname]> <flags> <master> <ping-sent> <pong-recv> <config-epoch> <link-state> <slot> ...}
 */
public class Node {
    private final String id;
    private final String hostIpPort;
    private final String flags;
    /**
     * Owned slots as {from, to} pairs; a single slot is {slot, slot}.
     */
    private final List<int[]> slotRanges = new ArrayList<>();
    /**
     * Maps a table name to the slot keys recorded for it; both the map and each key set are
     * concurrent.
     */
    private final Map<String, Set<String>> tableToSlotKey = new ConcurrentHashMap<>();
    private ConnectionPool connection;

    public Node(String nodeLine) {
        // Fields are split on single spaces, so the line needs at least three fields or the
        // indexing below fails; owned slots start at field 8.
        String[] fields = nodeLine.trim().split(" ");
        this.id = fields[0];
        this.hostIpPort = fields[1].split("@")[0];
        this.flags = fields[2];

        // Entries in [...] are slots being imported or migrated, not owned ones.
        for (int i = 8; i < fields.length; i++) {
            if (fields[i].startsWith("[")) {
                continue;
            }
            String[] range = fields[i].split("-");
            // A single slot such as 5 splits into one part, so the first and last parts are both
            // 5; the entry 10-20 gives {10, 20}.
            slotRanges.add(new int[] { Integer.parseInt(range[0]), Integer.parseInt(range[range.length - 1]) });
        }
    }

    public String getHostIpPort() {
        return hostIpPort;
    }

    public void setConnection(ConnectionPool connection) {
        this.connection = connection;
    }

    /**
     * Records the slot key under the table when its hash slot is one of this node's, and tells whether it was.
     */
    public boolean saveSlotKeyIfMine(String tableName, String slotKey) {
        int slot = JedisClusterCRC16.getSlot(slotKey);
        for (int[] range : slotRanges) {
            if (slot >= range[0] && slot <= range[1]) {
                // A table's key set is created once; adding a key already recorded leaves the set
                // unchanged, yet the method still returns true.
                tableToSlotKey.computeIfAbsent(tableName, k -> ConcurrentHashMap.newKeySet()).add(slotKey);
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "Node[" + id + " " + hostIpPort + " " + flags + "]";
    }
}
