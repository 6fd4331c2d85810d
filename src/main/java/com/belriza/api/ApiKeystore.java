/*
 * Gives out two credential strings on request, a token and a secret key.
 */
package com.belriza.api;

/**
 * Holds the credentials that AuthHelper signs each request with.
 */
public interface ApiKeystore {
    String getToken();

    String getSecretKey();
}
