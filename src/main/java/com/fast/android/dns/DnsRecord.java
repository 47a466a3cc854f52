package com.fast.android.dns;

/**
 * One resolved address of a host name, with its time to live in seconds.
 */
public class DnsRecord {

    public final String host;
    public final String ip;
    public final int ttl;

    public DnsRecord(String host, String ip, int ttl) {
        this.host = host;
        this.ip = ip;
        this.ttl = ttl;
    }
}
