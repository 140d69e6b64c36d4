/*
 * Checks ClusterObserver against a live three-node cluster. It covers a freed connection being
 * handed out again, node loading finding the entry node, slot-key tracking per table, and a node's
 * slot ownership matching where Redis stores keys. The last test builds a Node from a hand-written
 * CLUSTER NODES line and needs no server.
 */
package com.solnetro.redis.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.util.JedisClusterCRC16;

/**
 * Runs against the plain cluster that scripts/start-redis-clusters.sh starts, entered at 127.0.0.1:7001 (or at
 * 127.0.0.2:7001, where its nodes listen but which they don't announce).
 */
@Timeout(30)
class ClusterObserverTest {

    @Test
    void freedConnectionIsHandedOutAgain() {
        ClusterObserver observer = new ClusterObserver("127.0.0.1", 7001, null, 1);
        JedisCluster connection = observer.getClusterConnection();
        connection.set("observer-test", "works");
        assertEquals("works", connection.get("observer-test"));

        observer.freeConnection(connection);
        // assertSame shows that the freed connection object itself is reused rather than a new one
        // being made.
        assertSame(connection, observer.getClusterConnection());
    }

    @Test
    void loadsTheNodesAndTracksSlotKeysOnTheEntryNode() {
        // This test passes host and port as one string, while the other tests pass them
        // separately.
        ClusterObserver observer = new ClusterObserver("127.0.0.1:7001", null);
        observer.loadClusterNodes();
        assertEquals(3, observer.getClusterNodes().size());
        assertEquals("127.0.0.1:7001", observer.getMyNode().getHostIpPort());

        assertTrue(observer.saveSlotKeyForTable("users", "slot-1"));
        // Saving the same key a second time returns false, so the observer reports only first-time
        // additions, unlike Node.saveSlotKeyIfMine.
        assertFalse(observer.saveSlotKeyForTable("users", "slot-1"));
        assertEquals(Set.of("slot-1"), observer.getSlotKeysForTable("users"));

        JedisCluster cluster = observer.getClusterConnection();
        Set<Boolean> outcomes = new HashSet<>();
        try (Jedis entry = new Jedis("127.0.0.1", 7001)) {
            for (String key : List.of("a", "b", "c", "d")) {
                cluster.set(key, "v");
                // Counts keys in the key's slot on the entry node only; a count above zero means
                // the entry node owns that slot.
                boolean storedOnEntry = entry.clusterCountKeysInSlot(JedisClusterCRC16.getSlot(key)) > 0;
                assertEquals(storedOnEntry, observer.getMyNode().saveSlotKeyIfMine("users", key), key);
                outcomes.add(storedOnEntry);
            }
        }
        // The four keys must land both on the entry node and elsewhere, so that both outcomes of
        // the ownership check get compared.
        assertEquals(Set.of(true, false), outcomes);
    }

    @Test
    void tracksSlotKeysWhenNoNodeAnnouncesTheEntryAddress() {
        ClusterObserver observer = new ClusterObserver("127.0.0.2", 7001, null);
        observer.loadClusterNodes();
        assertEquals(3, observer.getClusterNodes().size());
        assertNull(observer.getMyNode());

        assertTrue(observer.saveSlotKeyForTable("users", "slot-1"));
        assertEquals(Set.of("slot-1"), observer.getSlotKeysForTable("users"));
    }

    @Test
    void nodeOwnsItsSlotsAndRangesButNotMigratingOnes() {
        int single = JedisClusterCRC16.getSlot("a");
        int inRange = JedisClusterCRC16.getSlot("b");
        int migrating = JedisClusterCRC16.getSlot("c");
        // The line gives a's slot alone and a range from one below b's slot to one above it. The
        // bracketed migrating and importing entries for c's slot and the next slot are not owned.
        Node node = new Node("07c3 127.0.0.1:7009@17009,host-b master - 0 1426238317239 4 connected " + single + " "
                + (inRange - 1) + "-" + (inRange + 1) + " [" + migrating + "->-e7d1] [" + (migrating + 1) + "-<-292f]");

        assertEquals("127.0.0.1:7009", node.getHostIpPort());
        assertTrue(node.saveSlotKeyIfMine("t", "a"));
        assertTrue(node.saveSlotKeyIfMine("t", "b"));
        assertFalse(node.saveSlotKeyIfMine("t", "c"));
        assertFalse(node.saveSlotKeyIfMine("t", "d"));
    }

}
