/*
 * Parses a GU_MI cookie value into name/value pairs and exposes the user id, products, packages
 * and remember-me flag. The constructor URL-decodes the value, splits it on ";", then splits each
 * piece on its first "=". The static helpers find the cookie on a request and parse it, returning
 * the user id, or null when the cookie or the id is absent.
 */
package com.gu.cookies.gumi;

import com.gu.cookies.CookieNames;
import com.gu.cookies.CookieUtilities;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for the GU_MI cookie.  Allows for easy access to underlying cookie values.
 *
 */
public class GuMiCookieHandler {

    private static Logger LOG = LoggerFactory.getLogger(GuMiCookieHandler.class);

    private static final String MI_E = "mi_e";
    private static final String GU_PK = "gu_pk";
    private static final String MI_P = "mi_p";
    private static final String UTF_8 = "UTF-8";
    private static final String MI_I = "mi_i";
    private final Map<String,String> nameValuePairs = new HashMap<String, String>();

    public GuMiCookieHandler(Cookie cookie) throws IllegalArgumentException, UnsupportedEncodingException {
        String cookieValue = cookie.getValue();
        cookieValue = URLDecoder.decode(cookieValue, UTF_8);
        // Example: "mi_i=42;mi_p=CRE" gives mi_i→42 and mi_p→CRE; if a name repeats, its last
        // value wins.
        String[] nameValuePairs = cookieValue.split(";");
        for(String nameValuePair : nameValuePairs) {
            // A limit of 2 keeps any later "=" inside the value. A piece with no "=", including an
            // empty cookie value, gives a one-element array and is rejected.
            String[] nameValuePairArray = nameValuePair.split("=", 2);
            if(nameValuePairArray == null || nameValuePairArray.length != 2)
                throw new IllegalArgumentException("Malformed MI cookie.");
            this.nameValuePairs.put(nameValuePairArray[0], nameValuePairArray[1]);
        }
    }

    public static Long getUserIdFromCookie(HttpServletRequest request) throws UnsupportedEncodingException {
            // The cookie is parsed twice here. A non-numeric mi_i makes Long.valueOf throw
            // NumberFormatException.
            return getUserIdFromGuMiCookie(request) != null ? Long.valueOf(getUserIdFromGuMiCookie(request)) : null;
    }


    public static String getUserIdFromCookieAsString(HttpServletRequest request) throws UnsupportedEncodingException {
        return getUserIdFromGuMiCookie(request);
    }

    private static String getUserIdFromGuMiCookie(HttpServletRequest request)
            throws UnsupportedEncodingException {
        if(isGuMiCookiePresentOnRequest(request)) {

                // A malformed cookie makes this throw IllegalArgumentException to the caller.
                GuMiCookieHandler cookieHandler = new GuMiCookieHandler(CookieUtilities.getCookieFromRequest(request, CookieNames.GU_MI.getName()));
                return (StringUtils.isNotBlank(cookieHandler.getUserIdAsString())) ? cookieHandler.getUserIdAsString() : null;
        }
        return null;
    }

    public static boolean isGuMiCookiePresentOnRequest(HttpServletRequest request) {
        return CookieUtilities.getCookieFromRequest(request, CookieNames.GU_MI.getName()) != null;
    }


    public Integer getUserId() {
        // Throws NumberFormatException if mi_i is missing or not numeric.
        return Integer.valueOf(nameValuePairs.get(MI_I));
    }

    public String getUserIdAsString() {
        return nameValuePairs.get(MI_I);
    }

    public String[] getPackages() {
        // Throws NullPointerException when gu_pk is absent; an empty value gives a one-element
        // array holding "".
        return nameValuePairs.get(GU_PK).split(",");
    }

    public String[] getProducts() {
        return nameValuePairs.get(MI_P).split(",");
    }

    public boolean getRememberMe() {
        String value = nameValuePairs.get(MI_E);
        // A missing or empty mi_e counts as no remember-me.
        if(value != null && value.length() > 0) {
            return '!' == value.charAt(0);
        }
        return false;
    }

    public boolean hasProduct(String productCode) {
        // Exact, case-sensitive match against the comma-split mi_p list.
        return Arrays.asList(getProducts()).contains(productCode);
    }

}
