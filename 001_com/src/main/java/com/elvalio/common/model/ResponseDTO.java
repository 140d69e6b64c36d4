/*
 * Parses a JSON response text into a mutable object the same way the request side does. It reads
 * the response type, "sts" status, parties, imei and call id, and keeps the full tree in
 * `jsonData`. Identity is keyed on the recipient: `getUserIdentifier` pairs `toUser` with `imei`,
 * and `init` requires `toUser`.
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

public class ResponseDTO {
    /**
     * Named "RequestDTO", so these log entries appear under that logger name.
     */
    static Logger logger = LoggerFactory.getLogger("RequestDTO");
    public String uid;
    public String fromUser;
    public String toUser;
    public String callID;
    public String imei;
    /**
     * Both `rType` and `status` remain -1 when their keys are absent from the message.
     */
    public int rType = -1;
    public int status = -1;
    public JsonObject jsonData = null;

    public UserIdentifier getUserIdentifier(){
        return new UserIdentifier(toUser,imei);
    }

    /**
     * This method intialize all required property from the message
     *
     * @param data : Data/Message to parse
     * @throws KeyNotFoundException
     */
    public void init(String data) throws KeyNotFoundException,JsonSyntaxException {
        try{
            jsonData = new Gson().fromJson(data, JsonObject.class);
            if (jsonData.has("rType")) {
                rType = jsonData.get("rType").getAsInt();
            }

            if (jsonData.has("sts")) {
                status = jsonData.get("sts").getAsInt();
            }
            if (jsonData.has("from")) {
                fromUser = jsonData.get("from").getAsString();
            }
            if (jsonData.has("uid")) {
                uid =jsonData.get("uid").getAsString();
            }
            // The uid fallback fills only `fromUser`. The final check looks at `toUser`, so uid
            // cannot satisfy it.
            if ((fromUser == null || fromUser.isEmpty()) && uid != null) {
                fromUser = uid;
            }
            if (jsonData.has("to")) {
                toUser = jsonData.get("to").getAsString();
            }
            if (jsonData.has("imei")) {
                imei = jsonData.get("imei").getAsString();
            }

            if (jsonData.has("cid")) {
                callID = jsonData.get("cid").getAsString();
            }
            if ((callID == null || callID.length() == 0) && jsonData.has("msgId")) {
                callID = jsonData.get("msgId").getAsString();
            }

            // The recipient is required for responses, while `fromUser` may stay null.
            if (TextUtils.isEmpty(toUser)){
                throw new KeyNotFoundException("toUser is not found in response message!!");
            }
        }catch (JsonSyntaxException ee){
            logger.error("Exception at parsing message:",ee);
            throw ee;
        }

    }

}
