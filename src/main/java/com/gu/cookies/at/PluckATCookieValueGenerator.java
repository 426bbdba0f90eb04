/*
 * Builds a cookie value holding a user id, username, creation time in seconds, URL-encoded email
 * and an MD5 hex signature, joined with ampersands. valueFor fills an insertion-ordered map and
 * passes the same Instant to signatureFor, so the signed timestamp matches the one stored under t.
 * signatureFor hashes the dot-joined raw fields plus a fixed shared secret.
 */
package com.gu.cookies.at;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.gu.cookies.CookieUtilities;
import com.gu.cookies.crypto.SecretKeySelector;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;

import org.apache.commons.codec.binary.Hex;
import org.joda.time.Instant;

public abstract class PluckATCookieValueGenerator {

    private static final String PLUCKSHAREDSECRET = "PLUCK_SHARED_SECRET_PLACEHOLDER";

    public static String valueFor(long userId, String username, String emailAddress)
    {
        // Insertion order fixes the output field order: u, a, t, e, then h.
        LinkedHashMap<String,String> cookieFields = Maps.newLinkedHashMap();

        Instant createdInstant = new Instant();

        cookieFields.put("u", "" + userId);
        cookieFields.put("a", username);
        // Integer division truncates to whole seconds, e.g. 5999 ms gives 5.
        cookieFields.put("t", "" + createdInstant.getMillis()/1000);

        try {
            cookieFields.put("e", URLEncoder.encode(emailAddress, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        // The signature covers the unencoded email, not the encoded value stored under e.
        cookieFields.put("h", signatureFor(userId, username, createdInstant, emailAddress));

        return CookieUtilities.AMPERSANDJOINER.join(cookieFields);
    }

    private static String signatureFor(long userId, String username, Instant createdInstant, String emailAddress)
    {
        String signableText = Joiner.on(".").join(userId, username, createdInstant.getMillis()/1000, emailAddress, PLUCKSHAREDSECRET);

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Bytes use SecretKeySelector's charset.
            return Hex.encodeHexString(digest.digest(signableText.getBytes(SecretKeySelector.TCL_CHARSET)));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

}
