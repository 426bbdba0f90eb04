/*
 * Computes and checks HMAC-SHA256 signatures with one key fixed at construction. String messages
 * are signed to lowercase hex. Verification recomputes the MAC and compares the two with
 * MessageDigest.isEqual.
 */
package com.gu.security;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;

public class MacService {


    /**
     * A single instance is reused for every call; doFinal resets it, so each message starts fresh.
     */
    private final Mac mac;

    public MacService(SecretKeySpec secretKeySpec) throws NoSuchAlgorithmException, InvalidKeyException {
        mac = Mac.getInstance("HmacSHA256");
        mac.init(secretKeySpec);

    }

    public String getMacForMessageAsHex(String message) {
        // Blank messages, including whitespace-only ones, return null instead of a MAC.
        if (StringUtils.isBlank(message))
            return null;
        return Hex.encodeHexString(getMacForMessage(message));
    }

    public Boolean verifyMessageAgainstMac(String message, String macAsHexString) {
        //If no message or mac is provided then bug out.
        if (StringUtils.isBlank(message) || StringUtils.isBlank(macAsHexString))
            return false;
        // Compares hex text, so the supplied MAC must be lowercase hex, as Hex.encodeHexString
        // produces, to match.
        return MessageDigest.isEqual(getMacForMessageAsHex(message).getBytes(StandardCharsets.UTF_8), macAsHexString.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] getMacForMessage(String message) {
        // Message bytes use the platform default charset.
        return getMacForMessage(message.getBytes());
    }

    public byte[] getMacForMessage(byte[] message) {
        return this.mac.doFinal(message);
    }

    public Boolean verifyMessageAgainstMac(byte[] message, byte[] mac) {
        return MessageDigest.isEqual(getMacForMessage(message), mac);
    }

}
