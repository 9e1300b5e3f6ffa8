/*
 * Hands out one cached InetSocketAddress per address and port through a single shared instance.
 * Entries are created on first request with computeIfAbsent. They expire only when some caller
 * runs checkCacheUpdate after the one-hour lifetime has passed. getSocketAddress never checks the
 * age itself.
 */
package com.e2e.stingray.common.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Maps a device address and port to the socket address requests are sent to. No address
 * translation is configured on this platform, so each device is reached at its own address; the
 * socket addresses are cached and the cache is renewed once an hour.
 */
public class AddressMapper {

    private static final long CACHE_LIFETIME = TimeUnit.HOURS.toMillis(1);
    private static final AddressMapper instance = new AddressMapper();

    private final Map<String, InetSocketAddress> cache = new ConcurrentHashMap<>();
    private volatile long cacheCreated = System.currentTimeMillis();

    public static AddressMapper getInstance() {
        return instance;
    }

    /**
     * Clears the cached addresses when they are older than the cache lifetime.
     */
    public static void checkCacheUpdate() {
        // Age is measured from the last clear, not from when each entry was added. An entry added
        // just before a clear lives only until that clear.
        if (System.currentTimeMillis() - instance.cacheCreated > CACHE_LIFETIME) {
            instance.cache.clear();
            instance.cacheCreated = System.currentTimeMillis();
        }
    }

    public InetSocketAddress getSocketAddress(InetAddress address, int port) {
        return cache.computeIfAbsent(address.getHostAddress() + ":" + port, k -> new InetSocketAddress(address, port));
    }
}
