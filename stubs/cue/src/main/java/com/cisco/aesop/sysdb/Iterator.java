/* Stand-in for the CUE appliance (sysdb API): not the product. See README "Stand-ins". */
package com.cisco.aesop.sysdb;

public class Iterator {
	private final java.util.Iterator nodes;

	Iterator(java.util.Collection nodes) {
		this.nodes = nodes.iterator();
	}

	public boolean hasNext() throws sysdbException {
		return nodes.hasNext();
	}

	public Object next() throws sysdbException {
		return nodes.next();
	}
}
