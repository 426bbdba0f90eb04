package com.gu.cookies.guid;

import com.google.common.collect.Maps;
import com.gu.cookies.CookieUtilities;
import com.gu.security.MacService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.joda.time.DateTime;

public abstract class GUSCIDCookieValueGenerator {
    /**
     * Builds the URL-encoded cookie value holding the current timestamp and its signature.
     * @param macService used to sign the timestamp field
     * @return the encoded cookie value
     * @throws UnsupportedEncodingException
     */
    public static String value(MacService macService) throws UnsupportedEncodingException {
        Map<String, String> fields = Maps.newLinkedHashMap();
        fields.put(GuIdCookieFields.timestamp.getName(), String.valueOf((new DateTime()).getMillis()));
        fields.put(GuIdCookieFields.signature.getName(), macService.getMacForMessageAsHex(CookieUtilities.SEMICOLONJOINER.join(fields)));
        return URLEncoder.encode(CookieUtilities.SEMICOLONJOINER.join(fields), "UTF-8");
    }
}
