/*
 * Stand-in for the TapTap login SDK's AccountGlobalError (com.taptap.sdk), which the registry does
 * not serve. Carries the reason a sign-in failed.
 */
package com.taptap.sdk;

public class AccountGlobalError {
    private final String message;

    AccountGlobalError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
