/*
 * Finds a resource URL relative to this class first, then through its class loader, and throws
 * IllegalStateException if neither finds it.
 */
package com.e2e.stingray.snmp.util;

import java.lang.invoke.MethodHandles;
import java.net.URL;

public class UrlResourceUtil {
	public static URL createURLInClasspath(String name) {
		Class<?> tc = MethodHandles.lookup().lookupClass();
		URL res = tc.getResource(name);
		if (res != null) {
			return res;
		} else {
			ClassLoader classLoader = tc.getClassLoader();
			res = classLoader.getResource(name);
			if (res != null) {
				return res;
			}
		}
		
		throw new IllegalStateException("Unable to find required XML: " + name);
	}
}
