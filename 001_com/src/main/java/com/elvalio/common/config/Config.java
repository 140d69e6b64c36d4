/*
 * Carries Redis connection settings as public fields with no checks; unset strings stay null and
 * the port stays 0.
 */
package com.elvalio.common.config;

/**
 * The settings that the library reads; its caller fills them.
 */
public class Config {
    public String redisIP;
    public int redisPort;
    public String redisPass;
    /**
     * When set, Redis is reached over TLS with this key store, which also holds the trusted certificates.
     */
    public String redisKeystorePath;
    public String redisKeystorePass;
    public String redisKeystoreAliasPass;
}
