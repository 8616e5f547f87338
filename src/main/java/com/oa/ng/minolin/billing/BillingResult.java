/*
 * Pairs a billing response code with a message that also carries the code.
 */
package com.oa.ng.minolin.billing;

/**
 * A billing service response code with its message.
 */
public class BillingResult {
    int response;
    String message;

    public BillingResult(int response, String message) {
        this.response = response;
        // For example, (-1, "Opening the purchase screen failed") gives "Opening the purchase
        // screen failed (response -1)".
        this.message = message + " (response " + response + ")";
    }

    public String getMessage() {
        return message;
    }
}
