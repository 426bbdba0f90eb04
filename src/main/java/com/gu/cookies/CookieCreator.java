/*
 * Builds the servlet cookies that the identity and site code sends to browsers, one factory method
 * per cookie, each taking its name from CookieNames. Every method sets the path to "/" and a
 * domain that setUpDomain gives a leading dot. Sign-in cookies go through setupCookie, which also
 * derives the lifetime from a RememberMePreference. Their values come from the generator classes,
 * and GU_MI values are URL-encoded as well. The other cookies have a fixed lifetime of either one
 * year or the browser session.
 */
package com.gu.cookies;

import com.gu.cookies.at.PluckATCookieValueGenerator;
import com.gu.cookies.guid.GUIDCookieValueGenerator;
import com.gu.cookies.guid.GUSCIDCookieValueGenerator;
import com.gu.cookies.gumi.GUMICookieValueGenerator;
import com.gu.cookies.gumy.GUMYCookieValueGenerator;
import com.gu.security.MacService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public abstract class CookieCreator {

    private static final int REMEMBER_ME_TIMEOUT_IN_DAYS = 90;
    /**
     * 31536000 is 365 × 24 × 3600, the number of seconds in a non-leap year, as setMaxAge expects
     * seconds.
     */
    private static final int COOKIE_ONE_YEAR_EXPIRY = 31536000;

    /**
     * Sets the fixed value "full" and keeps it for a year; with a null domain no Domain attribute
     * is set, so the browser ties the cookie to the host that set it.
     */
    public static Cookie createMobileFullSiteCookie(String domain) {
        Cookie cookie = new Cookie(CookieNames.MOBILE_COOKIE_NAME.getName(), "full");
        cookie.setMaxAge(COOKIE_ONE_YEAR_EXPIRY);
        cookie.setPath("/");

        if (domain != null) {
            cookie.setDomain(setUpDomain(domain));
        }

        return cookie;
    }

    public static Cookie createFacebookAppOptOutCookie(String domain) {
        Cookie cookie = new Cookie(CookieNames.FACEBOOK_APP_OPT_OUT.getName(), "false");
        cookie.setMaxAge(COOKIE_ONE_YEAR_EXPIRY);
        cookie.setPath("/");

        if (domain != null) {
            cookie.setDomain(setUpDomain(domain));
        }

        return cookie;
    }

    /**
     * Unlike the two methods above, the domain is not null-checked here, and setUpDomain calls
     * startsWith on it, so callers must pass a non-null domain.
     */
    public static Cookie createOmnitureIntegrationCookie(String domain, String omnitureEvent) {
        Cookie cookie = new Cookie(CookieNames.GU_OMNITURE.getName(), omnitureEvent);
        // A max age of -1 makes a session cookie, which the browser drops when it closes.
        cookie.setMaxAge(-1);
        cookie.setPath("/");
        cookie.setDomain(setUpDomain(domain));
        return cookie;
    }

    public static Cookie createGuMyCookie(String domain, Long userId) {
        // The value is generated from the current time and the user id, so each call can produce a
        // different value.
        Cookie cookie = new Cookie(CookieNames.GU_MY.getName(), GUMYCookieValueGenerator.valueFor(new DateTime(), userId));
        cookie.setMaxAge(-1);
        cookie.setPath("/");
        cookie.setDomain(setUpDomain(domain));
        return cookie;
    }

    public static Cookie createSecureGuIdCookie(String domain, MacService macService) throws UnsupportedEncodingException {
        Cookie cookie = new Cookie(CookieNames.SC_GU_ID.getName(), GUSCIDCookieValueGenerator.value(macService));
        cookie.setPath("/");
        cookie.setMaxAge(-1);
        // Secure means the browser only sends this cookie back over HTTPS.
        cookie.setSecure(true);
        cookie.setDomain(setUpDomain(domain));

        return cookie;
    }

    public static Cookie createGuIdCookie(String domain, Map<String, String> cookieParameters, MacService macService) throws UnsupportedEncodingException {
        // The value comes from the supplied parameters and is signed through macService by the
        // generator; it always lasts only for the session.
        Cookie cookie = new Cookie(CookieNames.GU_ID.getName(), GUIDCookieValueGenerator.valueFor(cookieParameters, macService));
        cookie.setPath("/");
        cookie.setMaxAge(-1);
        cookie.setDomain(setUpDomain(domain));

        return cookie;
    }

    public static Cookie createGuMeCookie(String emailAddress, RememberMePreference rememberMePreference, String domain) {
        // The email address is stored as the cookie value without encoding.
        Cookie cookie = new Cookie(CookieNames.GU_ME.getName(), emailAddress);
        setupCookie(rememberMePreference, domain, cookie);
        return cookie;
    }

    public static Cookie createPluckAtCookie(Long userId, String username, String emailAddress, RememberMePreference rememberMePreference, String domain) {
        Cookie cookie = new Cookie(CookieNames.AT.getName(), PluckATCookieValueGenerator.valueFor(userId, username, emailAddress));
        setupCookie(rememberMePreference, domain, cookie);
        return cookie;
    }

    public static Cookie createGuMiCookie(Long userId, String emailAddress, RememberMePreference rememberMePreference, String domain) throws UnsupportedEncodingException {
        // The generated value is URL-encoded as UTF-8 so that characters such as spaces or
        // semicolons fit in a cookie value; spaces become '+'.
        Cookie cookie = new Cookie(CookieNames.GU_MI.getName(), URLEncoder.encode(GUMICookieValueGenerator.valueFor(userId, emailAddress, rememberMePreference), "UTF-8"));
        setupCookie(rememberMePreference, domain, cookie);
        return cookie;
    }

    public static Cookie createGuMiCookie(Long userId, String emailAddress, RememberMePreference rememberMePreference, String domain, String packages, String products) throws UnsupportedEncodingException {
        Cookie cookie = new Cookie(CookieNames.GU_MI.getName(), URLEncoder.encode(GUMICookieValueGenerator.valueFor(userId, emailAddress, rememberMePreference, packages, products), "UTF-8"));
        setupCookie(rememberMePreference, domain, cookie);
        return cookie;
    }

    public static Cookie createGuSOCookie(long timestamp, String domain) {
        // Integer division by 1000 truncates, so a timestamp of 12999 is stored as "12".
        Cookie cookie = new Cookie(CookieNames.USER_SIGNED_OUT.getName(), Long.toString(timestamp / 1000));
        // Always uses the long-lived setting, so the signed-out marker outlasts the browser
        // session.
        setupCookie(RememberMePreference.KEEP_ME_SIGNED_IN, domain, cookie);
        return cookie;
    }

    private static void setExpirationOn(Cookie cookie, RememberMePreference rememberMePreference) {
        if (rememberMePreference == RememberMePreference.KEEP_ME_SIGNED_IN) {
            // 90 days is 7,776,000 seconds, well within int range, so the cast loses nothing.
            cookie.setMaxAge((int)Duration.standardDays(REMEMBER_ME_TIMEOUT_IN_DAYS).getStandardSeconds());
        } else {
            cookie.setMaxAge(-1);
        }
    }

    /**
     * Shared by the sign-in cookies so they all get the same domain, path and lifetime rules.
     */
    private static void setupCookie(RememberMePreference rememberMePreference, String domain, Cookie cookie) {
        cookie.setDomain(setUpDomain(domain));
        cookie.setPath("/");
        setExpirationOn(cookie, rememberMePreference);
    }

    // Leading dot makes the cookie valid for all subdomains
    private static String setUpDomain(String domain) {
        // For example "news.example" becomes ".news.example", while ".news.example" is returned
        // unchanged, so the dot is never doubled.
        if (!domain.startsWith(".")) {
            return ".".concat(domain);
        } else {
            return domain;
        }
    }
}
