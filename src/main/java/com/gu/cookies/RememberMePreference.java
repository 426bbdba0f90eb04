/*
 * Chooses between a session-length cookie and a longer-lived sign-in cookie.
 */
package com.gu.cookies;

public enum RememberMePreference {
    BROWSER_SESSION_ONLY, KEEP_ME_SIGNED_IN
}
