/*
 * Checks MacService against the HMAC-SHA256 vector for key "Jefe", so KeyService must use the key
 * string's bytes unchanged. The string and byte forms of signing and verifying are compared
 * against the same 64-hex-character MAC. Blank or empty input never yields a MAC that verifies.
 */
package com.gu.security;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;

import static org.junit.Assert.*;

public class MacServiceTest {

    // RFC 4231, test case 2
    private static final String MESSAGE = "what do ya want for nothing?";
    private static final String MAC = "5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843";

    @Test
    public void signsAndVerifiesWithTheSiteKey() throws Exception {
        MacService macService = new MacService(new KeyService("Jefe").getSecretKeySpec());
        assertEquals(MAC, macService.getMacForMessageAsHex(MESSAGE));
        // The byte form returns the raw MAC, which hex-encodes to the same string.
        assertEquals(MAC, Hex.encodeHexString(macService.getMacForMessage(MESSAGE.getBytes())));
        assertTrue(macService.verifyMessageAgainstMac(MESSAGE, MAC));
        // A single extra character in the message fails verification.
        assertFalse(macService.verifyMessageAgainstMac(MESSAGE + "!", MAC));
        assertTrue(macService.verifyMessageAgainstMac(MESSAGE.getBytes(), Hex.decodeHex(MAC)));
        assertFalse(macService.verifyMessageAgainstMac("other".getBytes(), Hex.decodeHex(MAC)));
        // The same message checked under another key fails.
        assertFalse(new MacService(new KeyService("other").getSecretKeySpec()).verifyMessageAgainstMac(MESSAGE, MAC));
    }

    @Test
    public void blankMessageHasNoMacAndDoesNotVerify() throws Exception {
        MacService macService = new MacService(new KeyService("Jefe").getSecretKeySpec());
        // A whitespace-only message gives null instead of a MAC.
        assertNull(macService.getMacForMessageAsHex(" "));
        assertFalse(macService.verifyMessageAgainstMac("", MAC));
        // An empty message or an empty MAC never verifies.
        assertFalse(macService.verifyMessageAgainstMac(MESSAGE, ""));
    }
}
