package com.solnolia.droid.lib.billing;

/**
 * An exception thrown when we receive an error during in-app billing.
 */
public final class BillingResponseException extends Exception {
    /**
     * Package-private, so only classes in the billing package can read the response code.
     */
    IabResult result;

    /**
     * Create a BillingResponseException with the given IabResult and no cause.
     *
     * @param r the IabResult
     */
    private BillingResponseException(IabResult r) {
        // A result with no cause.
        this(r, null);
    }
    
    public BillingResponseException(int response, String message) {
        this(new IabResult(response, message));
    }

    /**
     * Create a BillingResponseException with the given IabResult and an associated cause.
     *
     * @param r the IabResult
     * @param cause the Exception that caused this error
     */
    private BillingResponseException(IabResult r, Exception cause) {
        // The exception message is r.message, which IabResult already combined with the response
        // description.
        super(r.message, cause);
        this.result = r;
    }

    /**
     * Creates a BillingResponseException with a response code, a message and a cause.
     *
     * @param response the response code
     * @param message the message
     * @param cause the Exception that caused this error
     */
    public BillingResponseException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }
}
