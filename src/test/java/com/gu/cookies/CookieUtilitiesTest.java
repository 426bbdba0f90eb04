/*
 * Tests CookieUtilities with GU_ID and SC_GU_ID cookies that CookieCreator builds and signs
 * through a MacService made from a site key string. The cases cover signing and verification, the
 * five-minute timestamp expiry, reading and rewriting parameters, removing the sig field, finding
 * cookies on a request, and sign-out deletion. requestWith stubs getCookies on a mock, so the
 * lookup helpers see a fixed cookie array.
 */
package com.gu.cookies;

import com.gu.cookies.guid.GuIdCookieFields;
import com.gu.security.KeyService;
import com.gu.security.MacService;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

import static com.gu.cookies.CookieUtilities.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

public class CookieUtilitiesTest {

    /**
     * Different key strings give MacServices whose signatures do not verify against each other, as
     * the other-key case relies on.
     */
    private static MacService macService(String key) throws Exception {
        return new MacService(new KeyService(key).getSecretKeySpec());
    }

    private static HttpServletRequest requestWith(Cookie... cookies) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getCookies()).thenReturn(cookies);
        return request;
    }

    @Test
    public void guIdCookieIsSignedReadAndChanged() throws Exception {
        MacService macService = macService("site-key");
        String now = String.valueOf(System.currentTimeMillis());
        Map<String, String> params = new HashMap<String, String>();
        params.put("timestamp", now);
        params.put("returnUrl", "http://news.example/a?b=c");
        params.put("userId", "7");
        // The blank policyName and the unknown colour are both missing from the expected value, so
        // blank values and names outside the expected fields are dropped.
        params.put("policyName", " ");
        params.put("colour", "red");
        Cookie cookie = CookieCreator.createGuIdCookie("news.example", params, macService);

        // Fields come out in the fixed order userId, returnUrl, timestamp, whatever the HashMap
        // order. The returnUrl is formatted by appendField.
        String fields = "userId=7" + GuIdCookieFields.returnUrl.appendField("http://news.example/a?b=c") + ";timestamp=" + now;
        // The cookie value is URL-encoded. Decoded, it is the field string, then ";sig=", then the
        // hex MAC of exactly that field string.
        assertEquals(fields + ";sig=" + macService.getMacForMessageAsHex(fields), URLDecoder.decode(cookie.getValue(), "UTF-8"));
        assertEquals(".news.example", cookie.getDomain());
        assertTrue(verifyCookieSignature(cookie, macService));
        // The timestamp is the current time in milliseconds, so the cookie is inside the
        // five-minute window.
        assertFalse(hasExpired(cookie));
        assertEquals("http://news.example/a?b=c", getCookieParameter(GuIdCookieFields.returnUrl, cookie));
        assertEquals("7", getCookieParameter("userId", cookie));
        assertEquals(fields, stripSignature(cookie));
        // The request form finds the GU_ID cookie by name and strips it the same way.
        assertEquals(fields, stripSignature(requestWith(cookie)));

        // updateCookieParameters swaps the userId but keeps the old sig, so verification fails:
        // any change needs a new signature.
        Cookie changed = new Cookie("GU_ID", updateCookieParameters("userId", "8", cookie));
        assertEquals("8", getCookieParameter(GuIdCookieFields.userId, changed));
        assertFalse(verifyCookieSignature(changed, macService));
    }

    @Test
    public void guIdSignatureFailsForAnotherKeyOrBlankSignature() throws Exception {
        Cookie cookie = CookieCreator.createGuIdCookie("news.example", Collections.singletonMap("userId", "7"), macService("site-key"));
        assertFalse(verifyCookieSignature(cookie, macService("other-key")));
        // An empty sig never verifies.
        assertFalse(verifyCookieSignature(new Cookie("GU_ID", "userId=7;sig="), macService("site-key")));
    }

    @Test
    public void secureGuIdCookieHoldsASignedTimestamp() throws Exception {
        MacService macService = macService("site-key");
        Cookie cookie = CookieCreator.createSecureGuIdCookie("news.example", macService);
        assertEquals("SC_GU_ID", cookie.getName());
        assertTrue(cookie.getSecure());
        assertEquals(".news.example", cookie.getDomain());
        // The secure cookie holds only a timestamp and a sig of 64 hex characters, a 32-byte MAC.
        assertTrue(URLDecoder.decode(cookie.getValue(), "UTF-8").matches("timestamp=\\d+;sig=[0-9a-f]{64}"));
        assertTrue(verifyCookieSignature(cookie, macService));
        assertFalse(hasExpired(cookie));
    }

    @Test
    public void timestampExpiresAfterFiveMinutes() throws Exception {
        long now = System.currentTimeMillis();
        // At 4 minutes old the timestamp is still valid and at 6 minutes it has expired, so the
        // limit lies between them. A null timestamp counts as expired.
        assertFalse(timestampHasExpired(now - 4 * 60000));
        assertTrue(timestampHasExpired(now - 6 * 60000));
        assertTrue(timestampHasExpired(null));
        // A cookie counts as expired when its timestamp is old, not a number, or missing.
        assertTrue(hasExpired(new Cookie("GU_ID", "timestamp=" + (now - 6 * 60000))));
        assertTrue(hasExpired(new Cookie("GU_ID", "timestamp=soon")));
        assertTrue(hasExpired(new Cookie("GU_ID", "userId=7")));
    }

    @Test
    public void stripSignatureWhereverItStands() throws Exception {
        // sig is removed whether it comes first or in the middle, and the separator next to it
        // goes too.
        assertEquals("a=1;b=2", stripSignature("sig=x;a=1;b=2"));
        assertEquals("a=1;b=2", stripSignature("a=1;sig=x;b=2"));
        // URL-encoded input is decoded before sig is removed, and the result is returned decoded.
        assertEquals("a=1;b=2", stripSignature("a%3D1%3Bb%3D2%3Bsig%3Dx"));
        assertEquals("a=1&b=2", stripSignatureWithAmpersands("a=1&sig=x&b=2"));
        // A null cookie gives null rather than an exception.
        assertNull(stripSignature((Cookie) null));
    }

    @Test
    public void findsCookiesOnRequest() {
        Cookie guId = new Cookie("GU_ID", "a");
        Cookie secureGuId = new Cookie("SC_GU_ID", "b");
        HttpServletRequest request = requestWith(new Cookie("GU_ME", "c"), guId, secureGuId);
        // assertSame shows the lookup returns the cookie instance from the request's array itself.
        assertSame(guId, getGuIdCookieFromRequest(request));
        assertSame(secureGuId, getSecureGuIdCookieFromRequest(request));
        assertEquals("c", getCookieFromRequest(request, "GU_ME").getValue());
        assertTrue(isCookieOnRequest(request, CookieNames.GU_ID));
        assertFalse(isCookieOnRequest(request, CookieNames.GU_MI));
        // A null cookie array from the request gives null.
        assertNull(getGuIdCookieFromRequest(requestWith((Cookie[]) null)));
    }

    @Test
    public void signOutDeletesGuIdAndSecureGuIdCookies() {
        HttpServletRequest request = requestWith(new Cookie("GU_ID", "a"), new Cookie("SC_GU_ID", "b"), new Cookie("GU_MI", "c"));
        HttpServletResponse response = mock(HttpServletResponse.class);
        // Only GU_ID and SC_GU_ID are deleted, with SC_GU_ID first; GU_MI is left alone. Each
        // deletion cookie has an empty value, max age 0, the given domain and path "/".
        deleteAllIdentityCookies(".news.example", request, response);

        ArgumentCaptor<Cookie> deleted = ArgumentCaptor.forClass(Cookie.class);
        verify(response, times(2)).addCookie(deleted.capture());
        assertEquals("SC_GU_ID", deleted.getAllValues().get(0).getName());
        assertEquals("GU_ID", deleted.getAllValues().get(1).getName());
        for (Cookie cookie : deleted.getAllValues()) {
            assertEquals("", cookie.getValue());
            assertEquals(0, cookie.getMaxAge());
            assertEquals(".news.example", cookie.getDomain());
            assertEquals("/", cookie.getPath());
        }

        HttpServletResponse untouched = mock(HttpServletResponse.class);
        // With no cookies on the request, nothing is added to the response.
        deleteAllIdentityCookies(".news.example", requestWith(), untouched);
        verifyNoInteractions(untouched);
    }
}
