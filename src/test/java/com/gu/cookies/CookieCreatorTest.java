/*
 * Tests that each CookieCreator factory sets a cookie's name, value, domain, path and max age, and
 * that the signed cookies carry signatures the test can rebuild itself. assertCookie checks the
 * five attributes in one call. The signed cases recompute the signature independently and compare
 * it with the cookie's value: an HmacMD5 keyed per user for GU_MY, and a plain MD5 over dot-joined
 * fields plus a shared secret for "at".
 */
package com.gu.cookies;

import com.gu.cookies.crypto.SecretKeySelector;

import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.servlet.http.Cookie;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;

import static org.junit.Assert.*;

public class CookieCreatorTest {

    /**
     * Cookie max ages are in seconds, so this is 7,776,000 and ONE_YEAR is 31,536,000.
     */
    private static final int NINETY_DAYS = 90 * 24 * 60 * 60;
    private static final int ONE_YEAR = 365 * 24 * 60 * 60;

    /**
     * The path is always expected to be "/". The domain may be null, and -1 means a
     * browser-session cookie.
     */
    private static void assertCookie(String name, String value, String domain, int maxAge, Cookie cookie) {
        assertEquals(name, cookie.getName());
        assertEquals(value, cookie.getValue());
        assertEquals(domain, cookie.getDomain());
        assertEquals("/", cookie.getPath());
        assertEquals(maxAge, cookie.getMaxAge());
    }

    @Test
    public void guMyCookieExpiresInTenMinutesSignedWithTheUsersKey() throws Exception {
        long before = System.currentTimeMillis();
        Cookie cookie = CookieCreator.createGuMyCookie("news.example", 42L);
        // The value has the form expiry:signature, and the part before the first ':' is the
        // formatted expiry.
        String expiry = cookie.getValue().split(":")[0];
        long expiryMillis = CookieDateFormatter.expiryDateFormatter.parseMillis(expiry);
        // Expiry must be more than 540000 ms (9 min) after the test started and at most 600000 ms
        // (10 min) after now, which leaves slack for the time the test takes to run.
        assertTrue(expiry, expiryMillis > before + 540000 && expiryMillis <= System.currentTimeMillis() + 600000);

        Mac hmac = Mac.getInstance("HmacMD5");
        hmac.init(SecretKeySelector.secretKeyForUserId(42L));
        // The signed bytes are the expiry followed directly by the user id digits, with no
        // separator, in ISO-8859-1, hex-encoded; the key is the one SecretKeySelector picks for id
        // 42.
        String signature = Hex.encodeHexString(hmac.doFinal((expiry + "42").getBytes("ISO-8859-1")));
        // The bare domain "news.example" comes back with a leading dot.
        assertCookie("GU_MY", expiry + ":" + signature, ".news.example", -1, cookie);
    }

    @Test
    public void atCookieCarriesUserNameTimeEmailAndMd5Signature() throws Exception {
        Cookie cookie = CookieCreator.createPluckAtCookie(77L, "bob", "bob+x@example.org", RememberMePreference.BROWSER_SESSION_ONLY, "news.example");
        // The cookie's own value is passed because the regex below checks it.
        assertCookie("at", cookie.getValue(), ".news.example", -1, cookie);
        // The email is URL-encoded in the cookie ('+' as %2B, '@' as %40), and h must be 32
        // lowercase hex characters, the length of an MD5 digest.
        Matcher fields = Pattern.compile("u=77&a=bob&t=(\\d+)&e=bob%2Bx%40example.org&h=([0-9a-f]{32})").matcher(cookie.getValue());
        assertTrue(cookie.getValue(), fields.matches());
        // t is in seconds and must be within 5 s of the current time.
        assertTrue(Math.abs(Long.parseLong(fields.group(1)) - System.currentTimeMillis() / 1000) < 5);

        // The signed text uses the raw, unencoded email, with fields joined by '.' in the order u,
        // a, t, e and then the shared secret.
        String signable = "77.bob." + fields.group(1) + ".bob+x@example.org.PLUCK_SHARED_SECRET_PLACEHOLDER";
        assertEquals(Hex.encodeHexString(MessageDigest.getInstance("MD5").digest(signable.getBytes("ISO-8859-1"))), fields.group(2));
    }

    @Test
    public void rememberMeKeepsCookiesNinetyDaysOtherwiseTheBrowserSession() {
        // KEEP_ME_SIGNED_IN gives a 90-day cookie, BROWSER_SESSION_ONLY gives -1. The domain comes
        // out as ".news.example" whether it is passed with or without the dot.
        assertCookie("GU_ME", "ann@example.org", ".news.example", NINETY_DAYS,
                CookieCreator.createGuMeCookie("ann@example.org", RememberMePreference.KEEP_ME_SIGNED_IN, ".news.example"));
        assertCookie("GU_ME", "ann@example.org", ".news.example", -1,
                CookieCreator.createGuMeCookie("ann@example.org", RememberMePreference.BROWSER_SESSION_ONLY, "news.example"));
        // GU_SO takes milliseconds and stores whole seconds: 1700000000123 ms becomes
        // "1700000000", truncating the 123 ms.
        assertCookie("GU_SO", "1700000000", ".news.example", NINETY_DAYS, CookieCreator.createGuSOCookie(1700000000123L, "news.example"));
    }

    @Test
    public void siteCookiesTakeAnOptionalDomain() {
        assertCookie("GU_MOB", "full", ".news.example", ONE_YEAR, CookieCreator.createMobileFullSiteCookie("news.example"));
        // A null domain stays null rather than becoming ".null".
        assertCookie("GU_MOB", "full", null, ONE_YEAR, CookieCreator.createMobileFullSiteCookie(null));
        assertCookie("GU_FB", "false", ".news.example", ONE_YEAR, CookieCreator.createFacebookAppOptOutCookie("news.example"));
        assertCookie("GU_FB", "false", null, ONE_YEAR, CookieCreator.createFacebookAppOptOutCookie(null));
        // The Omniture cookie stores the given event as its value and lasts only for the browser
        // session.
        assertCookie("GU_OMNITURE", "event7", ".news.example", -1, CookieCreator.createOmnitureIntegrationCookie("news.example", "event7"));
    }
}
