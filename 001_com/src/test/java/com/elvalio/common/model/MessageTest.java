/*
 * Exercises RequestDTO and ResponseDTO parsing of JSON lines. It covers which keys feed which
 * getters, the fallbacks when the sender or call id is empty, and the refusal of messages that
 * lack a sender or recipient. It also checks that a message built by MessageGenerator parses back
 * as a request from its sender.
 */
package com.elvalio.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elvalio.common.error.KeyNotFoundException;
import com.elvalio.common.util.MessageGenerator;
import com.google.gson.JsonSyntaxException;

import org.junit.jupiter.api.Test;

class MessageTest {

    @Test
    void requestReadsEveryKeyAndIdentifiesTheSender() throws Exception {
        RequestDTO request = new RequestDTO();
        // Short keys feed the getters: sub gives the subtype, v the version, cid the call id, ts
        // the timestamp and ecnt the edit count. The sender identifier pairs from with imei.
        request.init("{\"type\":3,\"sub\":\"s\",\"from\":\"alice\",\"to\":\"bob\",\"imei\":\"i1\",\"v\":\"2\","
                + "\"cid\":\"c1\",\"msgId\":\"m1\",\"ts\":42,\"ecnt\":7}");
        assertEquals(3, request.getType());
        assertEquals("s", request.getSubType());
        assertEquals("bob", request.getToUser());
        assertEquals("2", request.getVersion());
        assertEquals("c1", request.getCallID());
        assertEquals(42, request.getTimestamp());
        assertEquals(7, request.getEditCount());
        assertEquals(new UserIdentifier("alice", "i1"), request.getUserIdentifier());
    }

    @Test
    void requestFallsBackToUidAndMsgId() throws Exception {
        RequestDTO request = new RequestDTO();
        // An empty from falls back to uid and an empty cid falls back to msgId; a missing type
        // reads as -1.
        request.init("{\"from\":\"\",\"uid\":\"u1\",\"cid\":\"\",\"msgId\":\"m1\"}");
        assertEquals("u1", request.getFromUser());
        assertEquals("m1", request.getCallID());
        assertEquals(-1, request.getType());
    }

    @Test
    void requestWithoutSenderOrValidJsonIsRefused() {
        // A request needs a non-empty sender; malformed JSON surfaces Gson's own
        // JsonSyntaxException instead of KeyNotFoundException.
        assertThrows(KeyNotFoundException.class, () -> new RequestDTO().init("{\"from\":\"\",\"to\":\"bob\"}"));
        assertThrows(JsonSyntaxException.class, () -> new RequestDTO().init("{\"from\":"));
    }

    @Test
    void responseIsKeyedOnTheRecipient() throws Exception {
        ResponseDTO response = new ResponseDTO();
        // In a response, uid names the sender and the identifier pairs the recipient in to with
        // imei, whereas a request pairs the sender.
        response.init("{\"rType\":1,\"sts\":200,\"uid\":\"alice\",\"to\":\"bob\",\"imei\":\"i2\",\"msgId\":\"m2\"}");
        assertEquals(1, response.getRType());
        assertEquals(200, response.getStatus());
        assertEquals("alice", response.getFromUser());
        assertEquals("m2", response.getCallID());
        assertEquals(new UserIdentifier("bob", "i2"), response.getUserIdentifier());

        // A response with no recipient is refused.
        assertThrows(KeyNotFoundException.class, () -> new ResponseDTO().init("{\"uid\":\"alice\"}"));
    }

    @Test
    void basicMessageParsesAsARequestFromItsSender() throws Exception {
        RequestDTO request = new RequestDTO();
        // As the assertions show, the arguments are in the order type, recipient, sender, device.
        request.init(MessageGenerator.getBasicMessageOfType(5, "bob", "alice", "i3").toString());
        assertEquals(5, request.getType());
        assertEquals("bob", request.getToUser());
        assertEquals(new UserIdentifier("alice", "i3"), request.getUserIdentifier());
    }

}
