/*
 * Stand-in for the Facebook Android SDK's FacebookError: an error answer of the Graph API, as
 * handed to Facebook.DialogListener.onFacebookError.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private String mErrorType;

    public FacebookError(String message) {
        super(message);
    }

    public FacebookError(String message, String type) {
        super(message);
        mErrorType = type;
    }

    public String getErrorType() {
        return mErrorType;
    }
}
