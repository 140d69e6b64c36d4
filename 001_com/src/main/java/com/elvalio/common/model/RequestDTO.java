/*
 * Turns an incoming JSON message text into a mutable request object. `init` parses the text once,
 * keeps the whole tree in `jsonData`, and copies each recognised short key into its field. Keys
 * that are absent leave the field at its default, so `type` stays -1. `getUserIdentifier` pairs
 * the sender with `imei`, so it only gives a useful result after `init` has run.
 */
package com.elvalio.common.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.elvalio.common.error.KeyNotFoundException;
import com.elvalio.common.util.TextUtils;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data

public class RequestDTO {
    static Logger logger = LoggerFactory.getLogger("RequestDTO");
    public String fromUser;
    public String toUser;
    public String callID;
    public String imei;
    public String tag;
    /**
     * Stays -1 when the message has no "type" key, because `init` assigns this field only when
     * that key is present.
     */
    public int type = -1;
    public String subType;
    public String version;
    public long groupID;
    public String nonce;
    public String password;
    public long timestamp;
    public String futureTimestamp;
    public String oldTimestamp;
    public long editCount;
    public int expireTime;
    public JsonObject jsonData = null;
    public String note = null;
    public String imStatus = null;
    public String uid = null;
    public UserIdentifier getUserIdentifier(){
        return new UserIdentifier(fromUser,imei);
    }

    /**
     * This method intialize all required property from the message
     *
     * @param data : Data/Message to parse
     * @throws KeyNotFoundException
     */
    public void init(String data) throws KeyNotFoundException,JsonSyntaxException {
        // Fields are never reset first, so calling `init` again on the same object keeps values
        // from the earlier message for any key the new one lacks.
        try{
            jsonData = new Gson().fromJson(data, JsonObject.class);
            if (jsonData.has("type")) {
                type = jsonData.get("type").getAsInt();
            }

            if (jsonData.has("sub")) {
                subType = jsonData.get("sub").getAsString();
            }
            if (jsonData.has("from")) {
                fromUser = jsonData.get("from").getAsString();
            }
            if (jsonData.has("uid")) {
                uid =jsonData.get("uid").getAsString();
            }
            // Falls back to uid when "from" is missing or empty, so {"uid":"u1"} yields `fromUser`
            // "u1".
            if ((fromUser == null || fromUser.isEmpty()) && uid != null) {
                fromUser = uid;
            }
            if (jsonData.has("to")) {
                toUser = jsonData.get("to").getAsString();
            }
            if (jsonData.has("imei")) {
                imei = jsonData.get("imei").getAsString();
            }
            if (jsonData.has("v")) {
                version = jsonData.get("v").getAsString();
            }
            if (jsonData.has("cid")) {
                callID = jsonData.get("cid").getAsString();
            }
            // "msgId" is read only when "cid" gave nothing, so {"cid":"","msgId":"m7"} yields
            // `callID` "m7".
            if ((callID == null || callID.length() == 0) && jsonData.has("msgId")) {
                callID = jsonData.get("msgId").getAsString();
            }
            if (jsonData.has("ts")) {
                timestamp = jsonData.get("ts").getAsLong();
            }
            if (jsonData.has("ecnt")) {
                editCount = jsonData.get("ecnt").getAsLong();
            }

            // Runs after the uid fallback so that fallback can satisfy it. On failure the other
            // fields have already been filled.
            if (TextUtils.isEmpty(fromUser)){
                throw new KeyNotFoundException("fromUser is not found in request message!!");
            }
        }catch (JsonSyntaxException ee){
            // Only syntax errors are logged here. A key holding the wrong JSON kind throws a
            // different exception, which passes up without logging.
            logger.error("Exception at parsing message:",ee);
            throw ee;
        }

    }

}
