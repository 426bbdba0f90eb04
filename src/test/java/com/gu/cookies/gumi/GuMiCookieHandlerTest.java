/*
 * Round-trips GU_MI cookies. It builds them with CookieCreator, checks the decoded value's layout
 * and signature, and reads them back through GuMiCookieHandler, either directly from the cookie or
 * found by name on a mocked request. The default cookie uses CRE as both its product and its
 * package list; the second case passes an explicit package list and null products.
 */
package com.gu.cookies.gumi;

import com.gu.cookies.CookieCreator;
import com.gu.cookies.RememberMePreference;
import com.gu.cookies.crypto.HMACGenerator;

import java.net.URLDecoder;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class GuMiCookieHandlerTest {

    private static HttpServletRequest requestWith(Cookie... cookies) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getCookies()).thenReturn(cookies);
        return request;
    }

    @Test
    public void defaultCookieIsSignedAndReadsBack() throws Exception {
        Cookie cookie = CookieCreator.createGuMiCookie(123L, "ann@example.org", RememberMePreference.KEEP_ME_SIGNED_IN, "news.example");
        assertEquals("GU_MI", cookie.getName());
        assertEquals(".news.example", cookie.getDomain());
        assertEquals("/", cookie.getPath());

        String value = URLDecoder.decode(cookie.getValue(), "UTF-8");
        // The field order is mi_i (user id), mi_p (products), gu_pk (packages), mi_e ('!' then 12
        // digits) and mi_s (32 hex characters).
        assertTrue(value, value.matches("mi_i=123;mi_p=CRE;gu_pk=CRE;mi_e=!\\d{12};mi_s=[0-9a-f]{32}"));
        String signed = value.substring(0, value.indexOf(";mi_s="));
        // The signature covers everything before ";mi_s=", then ";mi_s=", then the email, and is
        // keyed by the user id. The email goes into the signature but not into the cookie value.
        assertEquals(signed + ";mi_s=" + HMACGenerator.digestFor(signed + ";mi_s=ann@example.org", 123L), value);

        GuMiCookieHandler handler = new GuMiCookieHandler(cookie);
        // The handler returns the id as an Integer, whereas getUserIdFromCookie returns a Long.
        assertEquals(Integer.valueOf(123), handler.getUserId());
        assertArrayEquals(new String[] {"CRE"}, handler.getPackages());
        assertArrayEquals(new String[] {"CRE"}, handler.getProducts());
        assertTrue(handler.hasProduct("CRE"));
        assertFalse(handler.hasProduct("XYZ"));
        // KEEP_ME_SIGNED_IN reads back as true.
        assertTrue(handler.getRememberMe());
    }

    @Test
    public void cookieWithAnEmptyListReadsBackFromRequest() throws Exception {
        // The comma-separated "PK1,PK2" becomes a two-element package array. Null products mean
        // CRE is not present.
        Cookie cookie = CookieCreator.createGuMiCookie(77L, "bob@example.org", RememberMePreference.BROWSER_SESSION_ONLY, "news.example", "PK1,PK2", null);
        // A GU_ID cookie is placed first, so the lookup must match by name rather than by
        // position.
        HttpServletRequest request = requestWith(new Cookie("GU_ID", "x"), cookie);

        assertTrue(GuMiCookieHandler.isGuMiCookiePresentOnRequest(request));
        assertEquals(Long.valueOf(77), GuMiCookieHandler.getUserIdFromCookie(request));
        assertEquals("77", GuMiCookieHandler.getUserIdFromCookieAsString(request));
        GuMiCookieHandler handler = new GuMiCookieHandler(cookie);
        assertArrayEquals(new String[] {"PK1", "PK2"}, handler.getPackages());
        assertFalse(handler.hasProduct("CRE"));
        assertFalse(handler.getRememberMe());
    }

    @Test
    public void missingOrMalformedCookie() throws Exception {
        HttpServletRequest request = requestWith(new Cookie("GU_ID", "x"));
        assertFalse(GuMiCookieHandler.isGuMiCookiePresentOnRequest(request));
        // An absent GU_MI gives a null user id rather than an exception.
        assertNull(GuMiCookieHandler.getUserIdFromCookie(request));
        try {
            // "mi_p" has no '=', so parsing fails with an IllegalArgumentException carrying the
            // message checked below.
            new GuMiCookieHandler(new Cookie("GU_MI", "mi_i=77;mi_p"));
            fail("a pair with no '=' is malformed");
        } catch (IllegalArgumentException expected) {
            assertEquals("Malformed MI cookie.", expected.getMessage());
        }
    }
}
