package com.fast.android.dns;

/**
 * One resolved address of a host name; only the type is used here.
 */
public class DnsRecord {
}
