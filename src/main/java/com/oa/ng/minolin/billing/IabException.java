/*
 * Checked exception wrapping a BillingResult; every constructor ends in the (result, cause) one,
 * so the result's message becomes the exception message and getResult returns that result.
 */
package com.oa.ng.minolin.billing;

public class IabException extends Exception {
    BillingResult result;

    public IabException(BillingResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new BillingResult(response, message));
    }

    public IabException(BillingResult r, Exception cause) {
        // r must be non-null because its message is read here.
        super(r.getMessage(), cause);
        result = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    /**
     * Returns the billing result represented by this exception
     */
    public BillingResult getResult() {
        return result;
    }

}
