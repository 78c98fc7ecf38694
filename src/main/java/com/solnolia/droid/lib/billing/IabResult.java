package com.solnolia.droid.lib.billing;

/**
 * Represents the result of an in-app billing operation. A result is composed
 * of a response code (an integer) and a message (String).
 */
public final class IabResult {
    int responseCode;
    public String message;

    public IabResult(int response, String message) {
        this.responseCode = response;
        // A null or blank message becomes the response description; otherwise the description is
        // appended. Only code 0 counts as success.
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(response);
        }
        else {
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }
    
    /** Returns whether this result represents a failure.  */
    public final boolean isFailure() { return responseCode != 0; }
    @Override
    public final String toString() { return "IabResult: " + message; }
}
