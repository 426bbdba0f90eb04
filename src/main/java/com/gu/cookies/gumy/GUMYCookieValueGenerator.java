/*
 * Builds a short-lived cookie value of the form expiry:signature. The expiry is ten minutes after
 * the given time. The signature is a per-user HMAC of the formatted expiry followed by the user
 * id.
 */
package com.gu.cookies.gumy;

import com.gu.cookies.CookieDateFormatter;
import com.gu.cookies.crypto.HMACGenerator;

import org.joda.time.DateTime;
import org.joda.time.Instant;

public abstract class GUMYCookieValueGenerator {
    public static String valueFor(DateTime currentTime, Long userId) {
        Instant expiryDate = new Instant(currentTime.plusSeconds(600));
        String signature = HMACGenerator.digestFor(CookieDateFormatter.expiryDateFormatter.print(expiryDate) + userId.toString(), userId);
        return String.format("%s:%s", CookieDateFormatter.expiryDateFormatter.print(expiryDate), signature);
    }

}
