/*
 * Enumerates the keys of signed cookie fields; getName gives the key text used when the fields are
 * joined into a cookie value.
 */
package com.gu.cookies.guid;

public enum GuIdCookieFields {
    userId("userId"),
    policyName("policyName"),
    returnUrl("returnUrl"),
    authFailedReturnUrl("authFailedReturnUrl"),
    timestamp("timestamp"),
    /**
     * Written into cookies as "sig", not as the constant's name.
     */
    signature("sig");

    private String name;

    GuIdCookieFields(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String appendField(String value) {
        return String.format(";%s=%s", getName(), value);
    }
}
