/*
 * Stand-in for Google Play services' Result and Status (com.google.android.gms.common.api): what a
 * call of the games / sign-in stand-in answers. Status is nested here, as callers never name it.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();

    class Status implements Result {
        private final int m_StatusCode;

        public Status(int statusCode) {
            m_StatusCode = statusCode;
        }

        @Override
        public Status getStatus() {
            return this;
        }

        public int getStatusCode() {
            return m_StatusCode;
        }

        public boolean isSuccess() {
            return m_StatusCode == CommonStatusCodes.SUCCESS;
        }

        public boolean isInterrupted() {
            return m_StatusCode == CommonStatusCodes.INTERRUPTED;
        }
    }
}
