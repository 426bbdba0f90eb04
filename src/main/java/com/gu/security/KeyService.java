/*
 * Holds a secret string and wraps its bytes as an HMAC-SHA256 key on each call.
 */
package com.gu.security;

import javax.crypto.spec.SecretKeySpec;

public class KeyService {

    private final String key;

    public KeyService(String key) {
        this.key = key;
    }

    public SecretKeySpec getSecretKeySpec() {
        return new SecretKeySpec(key.getBytes(), "HmacSHA256");
    }

}
