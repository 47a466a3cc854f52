/*
 * Holds a connect and a read timeout as plain longs that callers read against UNIT, so new
 * Timeout(10000, 15000) means 10 s to connect and 15 s for reads. Both can be changed after
 * construction, and nothing checks that they are positive.
 */
package com.valrelia.android.dc.domain.model;

import java.util.concurrent.TimeUnit;

/**
 * Connect and read timeouts, in UNIT.
 */
public class Timeout {
    public static final TimeUnit UNIT = TimeUnit.MILLISECONDS;

    private long connectTimeout;
    private long readTimeout;

    public Timeout(long connectTimeout, long readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(long readTimeout) {
        this.readTimeout = readTimeout;
    }
}
