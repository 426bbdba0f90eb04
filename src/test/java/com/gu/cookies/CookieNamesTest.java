/*
 * Walks every CookieNames constant, collects those flagged as authentication tokens and those not
 * safe for edge caching, and pins both sets exactly. Adding a constant or changing either flag
 * therefore fails the test until the expected sets are updated.
 */
package com.gu.cookies;

import java.util.EnumSet;

import org.junit.Test;

import static com.gu.cookies.CookieNames.*;
import static org.junit.Assert.assertEquals;

public class CookieNamesTest {

    @Test
    public void authenticationTokensAndEdgeCacheUnsafeCookies() {
        EnumSet<CookieNames> tokens = EnumSet.noneOf(CookieNames.class);
        EnumSet<CookieNames> edgeCacheUnsafe = EnumSet.noneOf(CookieNames.class);
        for (CookieNames cookie : CookieNames.values()) {
            if (cookie.isAuthenticationToken()) tokens.add(cookie);
            if (!cookie.isEdgeCacheSafe()) edgeCacheUnsafe.add(cookie);
        }
        assertEquals(EnumSet.of(GU_MI, GU_MY, AT, GU_ME), tokens);
        // Every authentication token is also in the edge-cache-unsafe set.
        assertEquals(EnumSet.of(GU_MI, GU_MY, AT, GU_ME, POLL, SECTION_SUPER, SCHOOL_SURVEY, R1_ME, R1_MI), edgeCacheUnsafe);
    }
}
