package com.gu.cookies.guid;

import com.google.common.collect.Maps;
import com.gu.cookies.CookieUtilities;
import com.gu.security.MacService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class GUIDCookieValueGenerator {
    /**
     * Builds the URL-encoded, signed cookie value from the known cookie fields.
     * @param params - a Map of the parameters that go in the cookie
     * @param macService used to sign the joined fields
     * @return the encoded cookie value
     * @throws UnsupportedEncodingException
     */
    public static String valueFor(Map<String,String> params, MacService macService) throws UnsupportedEncodingException {
        Map<String, String> fields = Maps.newLinkedHashMap();
        for(GuIdCookieFields cookieField : GuIdCookieFields.values() ) {
            if(hasValue(params, cookieField))
                fields.put(cookieField.getName(), params.get(cookieField.getName()));
        }
        if (!fields.isEmpty())
            fields.put(GuIdCookieFields.signature.getName(), macService.getMacForMessageAsHex(CookieUtilities.SEMICOLONJOINER.join(fields)));
        return URLEncoder.encode(CookieUtilities.SEMICOLONJOINER.join(fields), "UTF-8");
    }

    private static Boolean hasValue(Map<String, String> params, GuIdCookieFields key) {
        return params.containsKey(key.getName()) && !StringUtils.isBlank(params.get(key.getName()));
    }

}
