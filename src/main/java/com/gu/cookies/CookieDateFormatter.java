/*
 * Shared formatter for expiry stamps such as 201501311530, always written and read in UTC.
 */
package com.gu.cookies;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public interface CookieDateFormatter {
    public final static DateTimeFormatter expiryDateFormatter = DateTimeFormat.forPattern("YYYYMMddHHmm").withZone(DateTimeZone.UTC);
}
