/*
 * Immutable holder of connection timing settings, built through the nested Builder: each setter
 * stores its value and returns the builder for chaining, and build() copies the three fields into
 * a new profile. Any setting that was never set stays null in the built profile.
 */
package com.mivotor.assist.sdk.config.impl;

public class ConnectionProfile {

    private final Double[] retryIntervals;
    private final Double[] reconnectTimeouts;
    private final Double initialConnectionTimeout;

    public Double getInitialConnectionTimeout() {
        return initialConnectionTimeout;
    }

    public Double[] getReconnectTimeouts() {
        return reconnectTimeouts;
    }

    public Double[] getRetryIntervals() {
        return retryIntervals;
    }

    /**
     * The builder's array references are kept as they are, so changes to an array passed to a
     * varargs setter show through the getters.
     */
    private ConnectionProfile(Builder builder){
        this.retryIntervals = builder.retryIntervals;
        this.reconnectTimeouts = builder.reconnectTimeouts;
        this.initialConnectionTimeout = builder.initialConnectionTimeout;
    }

    public static class Builder {

        private Double[] retryIntervals;

        private Double[] reconnectTimeouts;

        private Double initialConnectionTimeout;

        public Builder() {}

        /*
         * the maximum time that will be allowed to make the initial connection to the server
         */
        public ConnectionProfile.Builder setInitialConnectionTimeout(Double initialConnectionTimeout) {
            this.initialConnectionTimeout = initialConnectionTimeout;
            return this;
        }

        /*
         * series of timeout periods that the SDK will wait before attempting to reconnect to the server
         */
        public ConnectionProfile.Builder setReconnectTimeouts(Double ... reconnectTimeouts) {
            this.reconnectTimeouts = reconnectTimeouts;
            return this;
        }

        /**
         * As with setReconnectTimeouts, a call with no arguments stores an empty array rather than
         * null.
         */
        public ConnectionProfile.Builder setRetryIntervals(Double ... retryIntervals ) {
            this.retryIntervals = retryIntervals;
            return this;
        }

        public ConnectionProfile build() {
            return new ConnectionProfile(this);
        }

    }
}
