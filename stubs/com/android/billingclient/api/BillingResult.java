// Stand-in for Google Play Billing's BillingResult (com.android.billingclient:billing): a response
// code and a debug message.
package com.android.billingclient.api;

public class BillingResult {

    private int m_ResponseCode;
    private String m_DebugMessage;

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getResponseCode() {
        return m_ResponseCode;
    }

    public String getDebugMessage() {
        return m_DebugMessage;
    }

    public static class Builder {
        private final BillingResult m_Result = new BillingResult();

        public Builder setResponseCode(int responseCode) {
            m_Result.m_ResponseCode = responseCode;
            return this;
        }

        public Builder setDebugMessage(String debugMessage) {
            m_Result.m_DebugMessage = debugMessage;
            return this;
        }

        /**
         * Returns the builder's one object, so later setters change results already built, unlike
         * Play's new result per build.
         */
        public BillingResult build() {
            return m_Result;
        }
    }
}
