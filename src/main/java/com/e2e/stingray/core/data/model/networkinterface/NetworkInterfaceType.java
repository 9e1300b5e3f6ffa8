/*
 * Classifies a network interface; values of this type are stored under the IF_TYPE key.
 */
package com.e2e.stingray.core.data.model.networkinterface;

public enum NetworkInterfaceType {
    ETHERNET, WIRELESS, FRAMERELAY, VIRTUAL, LAYER2, LAYER3, OPTICAL, VLANMGMT, VLANDATA, OTHER
}
