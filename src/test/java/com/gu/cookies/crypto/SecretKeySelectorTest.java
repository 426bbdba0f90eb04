/*
 * The test's name describes the key index as a floor mod of the user id's low 32 bits. With a
 * modulus of 374, -1 maps to 373, 375 maps to 1, and 2^32 + 375 truncates to 375. Ids 0 and 1 must
 * map to different keys.
 */
package com.gu.cookies.crypto;

import org.junit.Test;

import static org.junit.Assert.*;

public class SecretKeySelectorTest {

    @Test
    public void userIdPicksKeyByFloorModOfItsLow32Bits() {
        assertEquals(SecretKeySelector.secretKeyForUserId(373), SecretKeySelector.secretKeyForUserId(-1));
        assertEquals(SecretKeySelector.secretKeyForUserId(1), SecretKeySelector.secretKeyForUserId(375));
        assertEquals(SecretKeySelector.secretKeyForUserId(375), SecretKeySelector.secretKeyForUserId((1L << 32) + 375));
        assertNotEquals(SecretKeySelector.secretKeyForUserId(0), SecretKeySelector.secretKeyForUserId(1));
        assertEquals("HmacMD5", SecretKeySelector.secretKeyForUserId(5).getAlgorithm());
    }
}
