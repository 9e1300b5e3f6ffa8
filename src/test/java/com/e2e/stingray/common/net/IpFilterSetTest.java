/*
 * Checks how IpFilterSet turns its filter strings into single addresses, leaving out those that
 * another set names, and which filter strings it refuses when it is built.
 */
package com.e2e.stingray.common.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class IpFilterSetTest {

    @Test
    void rangesExpandAndExcludesAreLeftOut() {
        IpFilterSet includes = new IpFilterSet(Arrays.asList("10.0.0.254-10.0.1.1", "10.0.2.1-3", "10.0.2.2"));
        IpFilterSet excludes = new IpFilterSet(Arrays.asList("10.0.0.255", "10.0.2.3"));
        assertEquals(Arrays.asList("10.0.0.254", "10.0.1.0", "10.0.1.1", "10.0.2.1", "10.0.2.2"),
                includes.getIpList(excludes));
        // An empty include set gives an empty list whatever the excludes are.
        assertEquals(Collections.emptyList(), new IpFilterSet(Collections.emptyList()).getIpList(excludes));
    }

    @Test
    void malformedFiltersAreRefused() {
        // A reversed range, a bound above 255, a second dash and a string that is not an address
        // are each refused when the set is built.
        assertThrows(IllegalArgumentException.class, () -> new IpFilterSet(Arrays.asList("10.0.0.5-3")));
        assertThrows(IllegalArgumentException.class, () -> new IpFilterSet(Arrays.asList("10.0.0.5-300")));
        assertThrows(IllegalArgumentException.class, () -> new IpFilterSet(Arrays.asList("10.0.0.1-2-3")));
        assertThrows(IllegalArgumentException.class, () -> new IpFilterSet(Arrays.asList("not-an-ip")));
    }
}
