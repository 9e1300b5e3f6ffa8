/*
 * Maps the numeric ifType for the interface to a NetworkInterfaceType and stores it as IF_TYPE,
 * defaulting to OTHER.
 */
package com.e2e.stingray.snmp.networkinterface;

import com.e2e.stingray.core.data.model.device.CoreDeviceData;
import com.e2e.stingray.core.data.model.networkinterface.NetworkInterface;
import com.e2e.stingray.core.data.model.networkinterface.NetworkInterfaceType;
import com.e2e.stingray.snmp.pipeline.SnmpContext;

public class LanInterfaceTypeHandler extends NetworkInterfacePropertyHandler {

    @Override
    protected void execute(SnmpContext snmpContext, NetworkInterface networkInterface) {
        // OTHER remains when the lookup returns null or the number matches no case below.
        NetworkInterfaceType netIfType = NetworkInterfaceType.OTHER;
        // Same key that IanaTypeHandler reads, here as an Integer; IF_INDEX 5 gives "ifType.5".
        Integer ifType = snmp.findVarAsInt("ifType." + networkInterface.getDataAsInteger(CoreDeviceData.IF_INDEX));
        if (ifType != null) {
            switch (ifType) {
                case 6:
                    netIfType = NetworkInterfaceType.ETHERNET;
                    break;
                // Several codes share one type through fall-through; for example, 44 falls through
                // to 58's branch and yields FRAMERELAY.
                case 32:
                case 44:
                case 58:
                    netIfType = NetworkInterfaceType.FRAMERELAY;
                    break;
                case 53:
                    netIfType = NetworkInterfaceType.VIRTUAL;
                    break;
                case 135:
                    netIfType = NetworkInterfaceType.LAYER2;
                    break;
                case 136:
                case 137:
                    netIfType = NetworkInterfaceType.LAYER3;
                    break;
                // Four codes map to OPTICAL; a value such as 7 matches no case and keeps OTHER.
                case 195:
                case 196:
                case 219:
                case 233:
                    netIfType = NetworkInterfaceType.OPTICAL;
                    break;
                default:
                    break;
            }
        }
        networkInterface.setData(CoreDeviceData.IF_TYPE, netIfType);
    }
}
