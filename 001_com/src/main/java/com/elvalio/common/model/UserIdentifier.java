/*
 * Lombok generates a constructor for both final fields, along with getters, equals, hashCode and
 * toString.
 */
package com.elvalio.common.model;

import lombok.Data;

/**
 * A user on one device; equal when both parts are equal.
 */
@Data
public class UserIdentifier {
    private final String user;
    private final String imei;
}
