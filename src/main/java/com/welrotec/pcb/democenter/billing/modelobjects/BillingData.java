/*
 * Holds the data section of a billing reply as five independent fields with plain getters and
 * setters. Nothing is validated, so fields that are never set read as null or 0.
 */
package com.welrotec.pcb.democenter.billing.modelobjects;

/**
 * This class holds the "data" part of a billing reply.
 */
public class BillingData {

    private String mMode;
    /**
     * A double holds decimal amounts such as 0.1 only approximately.
     */
    private double mCost;
    private String mCurrency;
    private long mFreePassExpiry;
    private String mCustomMessage;

    public String getMode() {
        return mMode;
    }

    public void setMode(String mode) {
        this.mMode = mode;
    }

    public double getCost() {
        return mCost;
    }

    public void setCost(double cost) {
        this.mCost = cost;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public void setCurrency(String currency) {
        this.mCurrency = currency;
    }

    public long getFreePassExpiry() {
        return mFreePassExpiry;
    }

    public void setFreePassExpiry(long freePassExpiry) {
        this.mFreePassExpiry = freePassExpiry;
    }

    public String getCustomMessage() {
        return mCustomMessage;
    }

    public void setCustomMessage(String customMessage) {
        this.mCustomMessage = customMessage;
    }
}
