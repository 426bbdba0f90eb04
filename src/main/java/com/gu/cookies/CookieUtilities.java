/*
 * Reads, parses, checks and deletes identity cookies on servlet requests and responses. Cookie
 * values are treated as URL-encoded "key=value" pairs joined by ";", and they are parsed into a
 * map on each call. Signature checks take the signature field from that map, remove it from the
 * decoded value with stripSignature, and pass both to MacService. Expiry checks read the timestamp
 * field and accept it for five minutes. Deletion sends back the incoming cookie emptied and with a
 * max age of 0.
 */
package com.gu.cookies;

import com.google.common.base.Joiner;
import com.gu.cookies.guid.GuIdCookieFields;
import com.gu.security.MacService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CookieUtilities {

    private static Logger LOG = LoggerFactory.getLogger(CookieUtilities.class);

    @SuppressWarnings({"HardCodedStringLiteral"})
    public final static Joiner.MapJoiner AMPERSANDJOINER = Joiner.on("&").withKeyValueSeparator("=");
    @SuppressWarnings({"HardCodedStringLiteral"})
    public final static Joiner.MapJoiner SEMICOLONJOINER = Joiner.on(";").withKeyValueSeparator("=");

    public static Boolean isCookieOnRequest(HttpServletRequest request, CookieNames cookie) {
        return getCookieFromRequest(request, cookie.getName()) != null;
    }

    public static Cookie getGuIdCookieFromRequest(HttpServletRequest request) {
        return getCookieFromRequest(request, CookieNames.GU_ID.getName());
    }

    public static Cookie getSecureGuIdCookieFromRequest(HttpServletRequest request) {
        return getCookieFromRequest(request, CookieNames.SC_GU_ID.getName());
    }

    /**
     * Scans the cookies in order and returns the first with a matching name, so if a name appears
     * twice the earlier one wins; getCookies can return null when the request has no cookies,
     * hence the guard.
     */
    public static Cookie getCookieFromRequest(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if(name.equals(cookie.getName())) {
                    LOG.debug(String.format("Cookie '%s' was found on request '%s'", name, request.getRequestURI()));
                    return cookie;
                }
            }
        }

        LOG.debug(String.format("Cookie '%s' was not found on request '%s'", name, request.getRequestURI()));
        return null;
    }

    public static String getCookieParameter(GuIdCookieFields field, Cookie cookie) throws UnsupportedEncodingException {
        return getCookieParameter(field.getName(), cookie);
    }

    /**
     * Parses the whole cookie on every call; a null cookie, a missing key and a key with a blank
     * value all give null.
     */
    public static String getCookieParameter(String key, Cookie cookie) throws UnsupportedEncodingException {
        if (cookie != null) {
            Map<String, String> params = parseCookieString(cookie);
            return params.get(key);
        } else {
            return null;
        }
    }

    /**
     * Re-joins the parsed map with SEMICOLONJOINER; HashMap order is not kept, so field order may
     * change, and the result is not URL-encoded again.
     */
    public static String updateCookieParameters(String key, String value, Cookie cookie) throws UnsupportedEncodingException {
        Map<String, String> params = parseCookieString(cookie);
        params.put(key, value);
        return SEMICOLONJOINER.join(params);
    }

    private static Map<String, String> parseCookieString(Cookie cookie) throws UnsupportedEncodingException {
        return parseCookieString(cookie, ";", "=");
    }

    /**
     * The value is URL-decoded first, and a malformed escape gives an empty map rather than an
     * exception. Each pair is split only at its first key-value separator, so values may contain
     * '=': "a=1;b=x=y;c=" yields {a=1, b=x=y}, with c dropped for being blank. A repeated key
     * keeps its last value.
     */
    private static Map<String, String> parseCookieString(Cookie cookie, String seperator, String keyValueSeperator)throws UnsupportedEncodingException {
        Map<String, String> cookieParameters = new HashMap<String, String>();
        String cookieValue;
        try {
            cookieValue = URLDecoder.decode(cookie.getValue(), "UTF-8");
        } catch (IllegalArgumentException e) {
            return cookieParameters;
        }
        String[] nameValuePairs = cookieValue.split(seperator);

        for (String nameValuePair : nameValuePairs) {
            String[] nameValuePairArray = nameValuePair.split(keyValueSeperator, 2);

            if (nameValuePairArray.length == 2 && StringUtils.isNotBlank(nameValuePairArray[1])) {
                cookieParameters.put(nameValuePairArray[0], nameValuePairArray[1]);
            }
        }

        LOG.debug(String.format("Cookie '%s' was parsed to keys '%s'", cookie.getName(), cookieParameters.keySet().toString()));
        return cookieParameters;
    }

    /**
     * A missing timestamp also reaches the catch, because Long.valueOf(null) throws
     * NumberFormatException, so a cookie without a parsable timestamp counts as expired.
     */
    public static Boolean hasExpired(Cookie guIdCookie) throws UnsupportedEncodingException {
        String timestampFromCookie = getCookieParameter(GuIdCookieFields.timestamp, guIdCookie);
        Long timestamp;
        try {
            timestamp = Long.valueOf(timestampFromCookie);
        } catch (NumberFormatException e) {
            return true;
        }
        return timestampHasExpired(timestamp);
    }

    /**
     * The timestamp is read as epoch milliseconds; a cookie created four minutes ago is fresh, one
     * exactly five minutes old or older is expired, and a future timestamp counts as fresh.
     */
    public static Boolean timestampHasExpired(Long timestamp) {
        if (timestamp == null) return true;
        try {
            DateTime creationTime = new DateTime(timestamp);
            DateTime now = new DateTime();

            if (creationTime.isAfter(now.minusMinutes(5))) {
                return false;
            } else {
                return true;
            }
        } catch (NumberFormatException e) {
            return true;
        }
    }

    public static void deleteAllIdentityCookies(String domain, HttpServletRequest request, HttpServletResponse response) {
        LOG.debug("Deleting all id cookies on request :" + request.getRequestURI());
        deleteSecureGuIdCookie(domain, request, response);
        deleteGuIdCookie(domain, request, response);
    }

    public static void deleteSecureGuIdCookie(String domain, HttpServletRequest request, HttpServletResponse response) {
        deleteCookie(domain, response, getCookieFromRequest(request, CookieNames.SC_GU_ID.getName()));
    }

    public static void deleteGuIdCookie(String domain, HttpServletRequest request, HttpServletResponse response) {
        deleteCookie(domain, response, getGuIdCookieFromRequest(request));
    }

    /**
     * The incoming cookie is reused, cleared and given max age 0, which tells the browser to
     * remove it; the domain is applied as given, without the leading dot setUpDomain would add,
     * and a cookie that is absent from the request is skipped.
     */
    public static void deleteCookie(String domain, HttpServletResponse response, Cookie cookie) {
        if (cookie != null) {
            cookie.setDomain(domain);
            cookie.setValue("");
            cookie.setPath("/");
            cookie.setMaxAge(0);
            response.addCookie(cookie);
        }
    }

    public static String stripSignature(HttpServletRequest request) throws UnsupportedEncodingException {
        return stripSignature(getGuIdCookieFromRequest(request));

    }

    public static String stripSignatureWithAmpersands(String encodedCookieValue) throws UnsupportedEncodingException {
        return stripSignature(encodedCookieValue, "&");
    }

    public static String stripSignature(String encodedCookieValue) throws UnsupportedEncodingException {
        return stripSignature(encodedCookieValue, ";");
    }

    /**
     * Works on the decoded value. With S standing for the signature field's name, "a=1;S=xyz;b=2"
     * finds the separator before S at index 3 and the next separator at 17, giving "a=1" + ";b=2".
     * If the signature is last, only the prefix before it is kept. If the value starts with S,
     * everything up to and including the first separator is dropped.
     */
    public static String stripSignature(String encodedCookieValue, String seperator) throws UnsupportedEncodingException {
        String cookieValue = URLDecoder.decode(encodedCookieValue, "UTF-8");

        if (!cookieValue.contains(GuIdCookieFields.signature.getName())) return cookieValue;

        if (cookieValue.startsWith(GuIdCookieFields.signature.getName())) {
            return StringUtils.substring(cookieValue, cookieValue.indexOf(seperator, 0) + 1, cookieValue.length());
        }

        Integer startOfSignature = cookieValue.indexOf(seperator + GuIdCookieFields.signature.getName());
        Integer endOfSignature = cookieValue.indexOf(seperator, startOfSignature+1);

        if (endOfSignature.equals(-1)) {
            return StringUtils.substring(cookieValue, 0, startOfSignature);
        } else {
            return StringUtils.substring(cookieValue, 0, startOfSignature) + StringUtils.substring(cookieValue, endOfSignature, cookieValue.length());
        }
    }

    /**
     * Null or blank cookies give null; cookie values always use the semicolon separator here.
     */
    public static String stripSignature(Cookie guIdCookie) throws UnsupportedEncodingException {
        if (guIdCookie != null && !StringUtils.isBlank(guIdCookie.getValue())) {
            return stripSignature(guIdCookie.getValue(), ";");
        }
        return null;
    }

    /**
     * The MAC is checked against the decoded value minus its signature pair, so this must match
     * how the value was signed. A blank signature fails, as does a failure to decode, while a null
     * cookie returns true.
     */
    public static Boolean verifyCookieSignature(Cookie cookie, MacService macService) {
        if (cookie != null) {
            try {
                String signature = getCookieParameter(GuIdCookieFields.signature.getName(), cookie);
                if (StringUtils.isBlank(signature)) {
                    LOG.debug("Signature validation failed because the signature was blank : " + signature);
                    return false;
                }
                String cookieWithoutSignature = CookieUtilities.stripSignature(cookie);
                if (!macService.verifyMessageAgainstMac(cookieWithoutSignature, signature)) {
                    LOG.debug(String.format("Cookie '%s' did not match its signature", cookie.getName()));
                    return false;
                } else {
                    return true;
                }
            } catch (UnsupportedEncodingException e) {
                LOG.debug(String.format("Cookie '%s' validation failed because and encoding problem", cookie.getName()));
                return false;
            }
        } else {
            return true;
        }
    }
}
