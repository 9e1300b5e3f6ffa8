/*
 * Holds a local IP and MAC address together with a remote IP and MAC address, all fixed at
 * construction.
 */
package com.e2e.stingray.snmp.model;

public class EndpointEntry {
	private final String ipAddress;
	private final String macAddress;

	private final String remoteIpAddress;
	private final String remoteMacAddress;

	/**
	 * No argument is checked, but macAddress must be non-null for hashing and equality to work.
	 */
	public EndpointEntry(String ipAddress, String macAddress, String remoteIpAddress, String remoteMacAddress) {
		this.ipAddress = ipAddress;
		this.macAddress = macAddress;

		this.remoteIpAddress = remoteIpAddress;
		this.remoteMacAddress = remoteMacAddress;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getRemoteIpAddress() {
		return remoteIpAddress;
	}

	public String getRemoteMacAddress() {
		return remoteMacAddress;
	}

	/**
	 * Identity rests on macAddress alone, so entries with the same MAC but different IPs count as
	 * one in hash sets; a null macAddress throws here and in equals.
	 */
	@Override
	public int hashCode() {
		return macAddress.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof EndpointEntry) {
			return macAddress.equals(((EndpointEntry) obj).macAddress);
		}
		 return false;
	}

	@Override
	public String toString() {
		return "EndpointEntry [ipAddress=" + ipAddress + ", macAddress=" + macAddress + ", remoteIpAddress="
				+ remoteIpAddress + ", remoteMacAddress=" + remoteMacAddress + "]";
	}
}
