/*
 * Collects SNMP users in insertion order; getUsers returns the backing list itself, so caller
 * changes show through.
 */
package com.e2e.stingray.snmp.console;

import com.e2e.stingray.snmp.security.SnmpUser;

import java.util.ArrayList;
import java.util.List;

public class SnmpUserList {

	private final List<SnmpUser> users = new ArrayList<>();

	public void addUser(SnmpUser user) {
		users.add(user);
	}

	public List<SnmpUser> getUsers() {
		return users;
	}
}
