package com.gu.security;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;

public class MacService {


    private final Mac mac;

    public MacService(SecretKeySpec secretKeySpec) throws NoSuchAlgorithmException, InvalidKeyException {
        mac = Mac.getInstance("HmacSHA256");
        mac.init(secretKeySpec);

    }

    public String getMacForMessageAsHex(String message) {
        if (StringUtils.isBlank(message))
            return null;
        return Hex.encodeHexString(getMacForMessage(message));
    }

    public Boolean verifyMessageAgainstMac(String message, String macAsHexString) {
        //If no message or mac is provided then bug out.
        if (StringUtils.isBlank(message) || StringUtils.isBlank(macAsHexString))
            return false;
        return getMacForMessageAsHex(message).equals(macAsHexString);
    }

    private byte[] getMacForMessage(String message) {
        return getMacForMessage(message.getBytes());
    }

    public byte[] getMacForMessage(byte[] message) {
        return this.mac.doFinal(message);
    }

    public Boolean verifyMessageAgainstMac(byte[] message, byte[] mac) {
        return Arrays.equals(getMacForMessage(message), mac);
    }

}
