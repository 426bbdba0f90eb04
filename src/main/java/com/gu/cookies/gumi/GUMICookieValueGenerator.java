/*
 * Builds the GU_MI cookie value. The user id, product list, package list and expiry are put into
 * an insertion-ordered map and signed through GUMICookieHMACGenerator. The signature is then added
 * as mi_s, and the fields are joined in that order, which is the form GuMiCookieHandler parses
 * back.
 */
package com.gu.cookies.gumi;

import com.google.common.collect.Maps;
import com.gu.cookies.CookieDateFormatter;
import com.gu.cookies.CookieUtilities;
import com.gu.cookies.RememberMePreference;

import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.ReadableInstant;

public abstract class GUMICookieValueGenerator {

    private static final String PRODUCTS = "CRE";
    private static final String PACKAGES = "CRE";

    public static String valueFor(Long userId, String userPrimaryEmailAddress, RememberMePreference rememberMePreference, String packageList, String productList) {
        Map<String, String> cookieFields = Maps.newLinkedHashMap();
        cookieFields.put("mi_i", userId.toString());
        // Null lists become empty strings, so the field is still present and still part of the
        // signed text.
        cookieFields.put("mi_p", productList == null ? "" : productList);
        cookieFields.put("gu_pk", packageList == null ? "" : packageList);
        cookieFields.put("mi_e", expiryFieldForCurrentTime(new Instant(), rememberMePreference));
        // The signature is taken before mi_s is put into the map, so it covers only the four
        // fields plus the email.
        String hmac = GUMICookieHMACGenerator.hmacFor(cookieFields, userPrimaryEmailAddress, userId);
        cookieFields.put("mi_s", hmac);

        return CookieUtilities.SEMICOLONJOINER.join(cookieFields);
    }

    public static String valueFor(Long userId, String userPrimaryEmailAddress, RememberMePreference rememberMePreference) {
        // Both lists default to the single code CRE.
        return valueFor(userId, userPrimaryEmailAddress, rememberMePreference, PACKAGES, PRODUCTS);
    }

    // A leading "!" marks the keep-me-signed-in preference
    private static String expiryFieldForCurrentTime(ReadableInstant currentTime, RememberMePreference rememberMePreference) {
        // The expiry is always 16 days after the given time; the preference changes only the
        // prefix. Example: with KEEP_ME_SIGNED_IN the value is "!" followed by the formatted date,
        // otherwise just the date.
        Instant expiryDate = (new Instant(currentTime)).plus(Duration.standardDays(16L));
        String rememberMePrefix = rememberMePreference == RememberMePreference.KEEP_ME_SIGNED_IN ? "!" : "";
        return rememberMePrefix + CookieDateFormatter.expiryDateFormatter.print(expiryDate);
    }

}
