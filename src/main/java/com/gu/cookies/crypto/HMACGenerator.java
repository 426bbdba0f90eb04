/*
 * Computes a hex HMAC-MD5 of text, keyed by the secret key SecretKeySelector picks for the user
 * id; setup failures become unchecked exceptions.
 */
package com.gu.cookies.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;

import org.apache.commons.codec.binary.Hex;

public abstract class HMACGenerator
{
    public static String digestFor(String text, Long userId)
    {
        Mac hmac;

        try {
            hmac = Mac.getInstance("HmacMD5");
            hmac.init(SecretKeySelector.secretKeyForUserId(userId));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }

        // Text bytes use SecretKeySelector's charset.
        return Hex.encodeHexString(hmac.doFinal(text.getBytes(SecretKeySelector.TCL_CHARSET)));
    }
}
