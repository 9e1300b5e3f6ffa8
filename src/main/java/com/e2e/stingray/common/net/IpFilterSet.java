/*
 * Parses IPv4 filter strings into inclusive ranges of 32-bit address values, then answers
 * membership tests and expands the ranges into address lists. The constructor turns each filter
 * into a first and last value through toLong. contains converts an address the same way and scans
 * every range. getIpList walks each range one value at a time, turns each value back into text
 * with toString, and drops any address that the excluding set contains.
 */
package com.e2e.stingray.common.net;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A set of IPv4 filters: single addresses ("10.0.0.1"), ranges of the last octet
 * ("10.0.0.1-20") or full ranges ("10.0.0.250-10.0.1.5").
 */
public class IpFilterSet {

    private final List<long[]> ranges = new ArrayList<>();

    public IpFilterSet(List<String> filters) {
        for (String filter : filters) {
            String[] bounds = StringUtils.split(filter.trim(), '-');
            long first = toLong(bounds[0]);
            long last = first;
            if (bounds.length == 2) {
                // "10.0.0.1-20" keeps the first three octets of the lower bound.
                last = toLong(bounds[1].contains(".") ? bounds[1]
                        : bounds[0].substring(0, bounds[0].lastIndexOf('.') + 1) + bounds[1]);
            } else if (bounds.length != 1) {
                throw new IllegalArgumentException("Invalid IP filter: " + filter);
            }
            if (last < first) {
                throw new IllegalArgumentException("Invalid IP range: " + filter);
            }
            ranges.add(new long[] {first, last});
        }
    }

    public boolean contains(String ip) {
        long value = toLong(ip);
        // This is a linear scan over all ranges, and overlapping ranges need no special handling.
        return ranges.stream().anyMatch(r -> value >= r[0] && value <= r[1]);
    }

    /**
     * @return every address matched by these filters and by none of the excludes, in filter order
     */
    public List<String> getIpList(IpFilterSet excludes) {
        // The insertion-ordered set drops addresses that overlapping ranges produce twice and
        // keeps the first-seen order.
        Set<String> ips = new LinkedHashSet<>();
        for (long[] range : ranges) {
            for (long value = range[0]; value <= range[1]; value++) {
                String ip = toString(value);
                // A null excludes set removes nothing.
                if (excludes == null || !excludes.contains(ip)) {
                    ips.add(ip);
                }
            }
        }
        return new ArrayList<>(ips);
    }

    private static long toLong(String ip) {
        String[] octets = ip.trim().split("\\.");
        if (octets.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address: " + ip);
        }
        long value = 0;
        for (String octet : octets) {
            // Non-numeric octets throw NumberFormatException, which is itself an
            // IllegalArgumentException.
            int n = Integer.parseInt(octet);
            if (n < 0 || n > 255) {
                throw new IllegalArgumentException("Not an IPv4 address: " + ip);
            }
            value = (value << 8) | n;
        }
        return value;
    }

    private static String toString(long value) {
        return (value >> 24 & 0xFF) + "." + (value >> 16 & 0xFF) + "." + (value >> 8 & 0xFF) + "." + (value & 0xFF);
    }
}
