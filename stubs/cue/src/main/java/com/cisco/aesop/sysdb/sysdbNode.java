/* Stand-in for the CUE appliance (sysdb API): not the product. See README "Stand-ins". */
package com.cisco.aesop.sysdb;

public class sysdbNode {
	private final String name;

	sysdbNode(String name) {
		this.name = name;
	}

	public String name() throws sysdbException {
		return name;
	}

	public void relse() throws sysdbException {
	}
}
