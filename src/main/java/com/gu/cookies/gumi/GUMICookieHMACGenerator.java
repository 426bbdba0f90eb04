/*
 * Signs a cookie's fields by adding the user's primary email under mi_s and digesting the joined
 * text with an HMAC keyed on the user id.
 */
package com.gu.cookies.gumi;

import com.google.common.collect.Maps;
import com.gu.cookies.CookieUtilities;
import com.gu.cookies.crypto.HMACGenerator;

import java.util.Map;

public abstract class GUMICookieHMACGenerator {

    public static String hmacFor(Map<String,String> cookieFields, String userPrimaryEmailAddress, Long userId) {
        // Works on a copy, so the caller's map never receives the email.
        Map<String, String> signableFields = Maps.newLinkedHashMap(cookieFields);
        signableFields.put("mi_s", userPrimaryEmailAddress);
        return HMACGenerator.digestFor(CookieUtilities.SEMICOLONJOINER.join(signableFields), userId);
    }
}
