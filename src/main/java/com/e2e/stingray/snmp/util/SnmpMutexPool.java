/*
 * Single shared pool of one-permit semaphores, so each pooled object works as a mutex.
 */
package com.e2e.stingray.snmp.util;

import com.e2e.stingray.common.util.ObjectPool;

import java.util.concurrent.Semaphore;

public class SnmpMutexPool extends ObjectPool<Semaphore> {
	private SnmpMutexPool() {
		super(() -> new Semaphore(1));
	}
	
	private static final SnmpMutexPool instance = new SnmpMutexPool();
	public static SnmpMutexPool getInstance() {
		return instance;
	}
}
