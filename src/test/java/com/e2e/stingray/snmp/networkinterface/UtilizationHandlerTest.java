/*
 * Tests the utilization that UtilizationHandler stores on a network interface, computed from its
 * in and out octet rates and its speed.
 */
package com.e2e.stingray.snmp.networkinterface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.networkinterface.NetworkInterface;

import org.junit.jupiter.api.Test;

class UtilizationHandlerTest {

    /**
     * Builds interface 1 with the given rates and speed (any of them may be null), runs the
     * handler with a null first argument, and reads back UTILIZATION.
     */
    private static Double utilization(Double inRate, Double outRate, Long speed) {
        NetworkInterface networkInterface = new NetworkInterface("1");
        networkInterface.setData(CoreDeviceData.IN_OCTETS_RATE, inRate);
        networkInterface.setData(CoreDeviceData.OUT_OCTETS_RATE, outRate);
        networkInterface.setData(CoreDeviceData.SPEED, speed);
        new UtilizationHandler().execute(null, networkInterface);
        return networkInterface.getDataAsDouble(CoreDeviceData.UTILIZATION);
    }

    @Test
    void busierDirectionInBitsAgainstSpeedCappedAtHundred() {
        // 1,250,000 octets/s × 8 = 10,000,000 bits/s, which is 10% of 100,000,000; the smaller out
        // rate of 500 is not used.
        assertEquals(10.0, utilization(1_250_000.0, 500.0, 100_000_000L));
        assertEquals(10.0, utilization(null, 1_250_000.0, 100_000_000L));
        // 50,000,000 × 8 = 400,000,000 bits/s, which is 400% of the speed, capped at 100.0.
        assertEquals(100.0, utilization(50_000_000.0, null, 100_000_000L));
        // A zero speed leaves the utilization unset instead of dividing by it, and so do two
        // missing rates.
        assertNull(utilization(1_250_000.0, null, 0L));
        assertNull(utilization(null, null, 100_000_000L));
    }
}
