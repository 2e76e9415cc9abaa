/*
 * Stand-in for the TapTap login SDK's Profile (com.taptap.sdk), which the registry does not serve.
 * Holds the openid the TapTap app handed back.
 */
package com.taptap.sdk;

public class Profile {
    private final String openid;

    Profile(String openid) {
        this.openid = openid;
    }

    public String getOpenid() {
        return openid;
    }
}
