/*
 * Lazily creates and caches one object per key from a single factory, in a Guava cache.
 */
package com.e2e.stingray.common.util;

import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

/**
 * Hands out one object per key, created on first request; the same key always gets the same
 * object.
 */
public class ObjectPool<T> {

    /**
     * The cache has no size or expiry limit, so entries live as long as the pool.
     */
    private final Cache<Object, T> objects = CacheBuilder.newBuilder().build();
    private final Supplier<T> factory;

    public ObjectPool(Supplier<T> factory) {
        this.factory = factory;
    }

    public T getObject(Object key) throws ExecutionException {
        // Guava runs the factory once per key even when threads race. A factory that throws
        // surfaces as a Guava execution exception, and a null result is rejected.
        return objects.get(key, factory::get);
    }
}
