/*
 * Builds a JSON object holding the message type and the from, to and imei properties, taking them
 * from the arguments in that order.
 */
package com.elvalio.common.util;

import com.google.gson.JsonObject;

public class MessageGenerator {

    public static JsonObject getBasicMessageOfType(int type, String toUser, String fromUser, String toImei) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        message.addProperty("from", fromUser);
        message.addProperty("to", toUser);
        message.addProperty("imei", toImei);
        return message;
    }

}
