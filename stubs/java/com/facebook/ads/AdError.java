package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK's ad error (not the real SDK): a code and a message.
 */
public class AdError {
    private final int errorCode;
    private final String errorMessage;

    public AdError(int code, String message) {
        this.errorCode = code;
        this.errorMessage = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
