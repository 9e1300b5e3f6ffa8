/*
 * Tests helpers of AbstractCollection without collecting anything from a device. A subclass with
 * an empty collectData builds on an SnmpContext whose MIB objects the test fills with string
 * values. The helpers are then called directly: the tests remove duplicate interfaces, convert GPS
 * text to signed numbers, and parse numbers from text, and then read what ended up on the
 * collection's device.
 */
package com.e2e.stingray.snmp.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.device.DeviceData;
import com.e2e.stingray.core.data.model.networkinterface.NetworkInterface;
import com.e2e.stingray.snmp.SnmpVariable;
import com.e2e.stingray.snmp.pipeline.SnmpContext;
import com.e2e.stingray.snmp.script.SnmpFunctor;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.snmp4j.smi.OctetString;

class AbstractCollectionTest {

    /**
     * Device data keys for the GPS values. The type is Object, so any value may be stored under
     * them.
     */
    private enum Gps implements DeviceData {
        LATITUDE, LONGITUDE, ALTITUDE;

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class<?> getType() {
            return Object.class;
        }
    }

    /**
     * Gives access to the helpers of AbstractCollection. collectData is left empty because no test
     * needs it.
     */
    private static class Collection extends AbstractCollection {
        Collection(SnmpContext context) {
            super(context, new SnmpFunctor(context));
        }

        @Override
        protected void collectData() {
        }
    }

    /**
     * The interface id is its ifIndex as a string, which the first test compares against.
     */
    private static NetworkInterface networkInterface(String mac, String description, int ifIndex) {
        NetworkInterface networkInterface = new NetworkInterface(String.valueOf(ifIndex));
        networkInterface.setData(CoreDeviceData.MAC_ADDRESS, mac);
        networkInterface.setData(CoreDeviceData.DESCRIPTION, description);
        networkInterface.setData(CoreDeviceData.IF_INDEX, ifIndex);
        return networkInterface;
    }

    /**
     * Arguments come in pairs of OID and text, and each text is stored as an OctetString. An odd
     * count throws at oidValues[i + 1].
     */
    private static Collection collection(String... oidValues) throws Exception {
        SnmpContext context = new SnmpContext(InetAddress.getLoopbackAddress());
        context.put("deviceMacAddress", "00:00:00:00:00:01");
        for (int i = 0; i < oidValues.length; i += 2) {
            context.getMibObjs().put(oidValues[i], SnmpVariable.instance(new OctetString(oidValues[i + 1])));
        }
        return new Collection(context);
    }

    @Test
    void interfacesAreUniqueByMacAndDescriptionKeepingTheLowestIndex() throws Exception {
        // A/eth0 appears at ifIndex 3 and 1 and is kept once, as "1". B/eth1 stays as "2". The
        // interface with a null MAC is dropped.
        List<NetworkInterface> interfaces = collection().getInterfaces(Arrays.asList(networkInterface("A", "eth0", 3),
                networkInterface("B", "eth1", 2), networkInterface("A", "eth0", 1), networkInterface(null, "eth2", 4)));
        assertEquals(Arrays.asList("1", "2"), interfaces.stream().map(NetworkInterface::getId).collect(Collectors.toList()));
    }

    @Test
    void gpsSouthAndWestAreNegativeAndAltitudeIsRoundedToTwentyFiveFeet() throws Exception {
        // "S:" and "W:" make the values negative. 130ft becomes 125, a multiple of 25.
        Collection collection = collection("1.3.6.1.4.1.99.1.0", "S:  33.86", "1.3.6.1.4.1.99.2.0", "W:  151.2",
                "1.3.6.1.4.1.99.3.0", "130ft");
        collection.setGpsData("1.3.6.1.4.1.99.1.0", "1.3.6.1.4.1.99.2.0", "1.3.6.1.4.1.99.3.0", Gps.LATITUDE,
                Gps.LONGITUDE, Gps.ALTITUDE);
        assertEquals(-33.86, collection.device.getData(Gps.LATITUDE));
        assertEquals(-151.2, collection.device.getData(Gps.LONGITUDE));
        assertEquals(125, collection.device.getData(Gps.ALTITUDE));

        // The latitude "north" does not parse, and longitude stays unset too, although "W:  151.2"
        // parses on its own. The altitude OID is null here.
        Collection unparsable = collection("1.3.6.1.4.1.99.1.0", "north", "1.3.6.1.4.1.99.2.0", "W:  151.2");
        unparsable.setGpsData("1.3.6.1.4.1.99.1.0", "1.3.6.1.4.1.99.2.0", null, Gps.LATITUDE, Gps.LONGITUDE, Gps.ALTITUDE);
        assertNull(unparsable.device.getData(Gps.LONGITUDE));
    }

    @Test
    void numberStringsKeepTheirFractionAndTextWithoutANumberGivesNull() throws Exception {
        Collection collection = collection("1.3.6.1.4.1.99.4.0", "-45.5 dBm", "1.3.6.1.4.1.99.5.0", "n/a");
        // The second argument scales the number found in the text: -45.5 × 2.0 = -91.0, and the
        // trailing unit is ignored.
        assertEquals(-91.0, collection.parseNumberString("1.3.6.1.4.1.99.4.0", 2.0));
        // Text with no number gives null, and the null scale is never used.
        assertNull(collection.parseNumberString("1.3.6.1.4.1.99.5.0", null));
    }
}
