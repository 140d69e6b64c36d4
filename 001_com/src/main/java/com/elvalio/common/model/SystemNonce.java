/*
 * Holds a random 16-character token together with its creation time in milliseconds. It converts
 * to and from "nonce:time" text. The public constructor makes a fresh value; `deserialize`
 * rebuilds one through the private constructor.
 */
package com.elvalio.common.model;

import com.elvalio.common.error.InvalidSerializedValueException;
import com.elvalio.common.util.TextUtils;

import java.security.NoSuchAlgorithmException;

import lombok.Data;

@Data

public class SystemNonce {
    private final String nonce;
    private final long generationTime;

    public SystemNonce() throws NoSuchAlgorithmException {
        this.nonce = TextUtils.randomString(16);
        this.generationTime = System.currentTimeMillis();
    }
    private SystemNonce(String nonce,long generationTime){
        this.nonce = nonce;
        this.generationTime = generationTime;
    }

    public String serialize(){
        return nonce+":"+generationTime;
    }

    /**
     * Splits on ':' and takes the first two pieces, so "x1:1700" gives nonce "x1" and time 1700.
     * Extra pieces are ignored. "abc" or "abc:" have fewer than two pieces and throw. A
     * non-numeric time throws `NumberFormatException`.
     */
    public static SystemNonce deserialize(String serializedNonce) throws InvalidSerializedValueException {
        String[] parts = serializedNonce.split(":");
        if (parts.length>1){
            String nonce = parts[0];
            long nonceTime = Long.parseLong(parts[1]);
            return new SystemNonce(nonce,nonceTime);
        }else{
            throw new InvalidSerializedValueException("serializedNonce value is of wrong format. Format should be 'nonce:timestamp'");
        }
    }



}
