/*
 * Stand-in for the TapTap login SDK's AccessToken (com.taptap.sdk), which the registry does not
 * serve. Holds the token the TapTap app handed back.
 */
package com.taptap.sdk;

public class AccessToken {
    public final String access_token;

    AccessToken(String accessToken) {
        this.access_token = accessToken;
    }
}
