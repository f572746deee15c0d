package com.welrotec.pcb.democenter.billing.modelobjects;

/**
 * This class holds a parsed billing reply. Fields stay at their defaults when the reply lacks
 * their keys.
 */
public class BillingInfo {

    private boolean mIsError;
    private String mRequestId;
    private String mTimeStamp;
    private int mCode;
    private BillingData mBillingData;

    public boolean isError() {
        return mIsError;
    }

    public void setIsError(boolean isError) {
        this.mIsError = isError;
    }

    public void setRequestId(String requestId) {
        this.mRequestId = requestId;
    }

    public void setTimeStamp(String timeStamp) {
        this.mTimeStamp = timeStamp;
    }

    public void setCode(int code) {
        this.mCode = code;
    }

    public BillingData getBillingData() {
        return mBillingData;
    }

    public void setBillingData(BillingData billingData) {
        this.mBillingData = billingData;
    }
}
