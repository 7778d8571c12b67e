/* Part of the Play billing stand-in (not served here): the outcome of one billing call. */
package com.elberio.videolocker.billing;

public class BillingResult {
    private final boolean success;

    public BillingResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }
}
