package com.solnolia.droid.lib.billing;

/**
 * An exception thrown when there is an error during in-app billing.
 */
public final class BillingException extends Exception {
    /**
     * Create a BillingException with no message or cause.
     */
    public BillingException() {
    }

    /**
     * Create a BillingException with a message, but no cause.
     *
     * @param message the message
     */
    public BillingException(String message) {
        // Carries a message only; getCause() stays null because no constructor takes a cause.
        super(message);
    }
}
