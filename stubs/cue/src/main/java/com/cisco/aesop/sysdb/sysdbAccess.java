/* Stand-in for the CUE appliance (sysdb API): not the product. See README "Stand-ins". */
package com.cisco.aesop.sysdb;

/** Access to the nodes below a path. */
public class sysdbAccess {
	private final String path;

	public sysdbAccess(String path) throws sysdbException {
		this.path = Tree.normalise(path);
	}

	public void set(String node, String attr, attrValue value) throws sysdbException {
		new sysdbAttr(path + "/" + node, attr).set(value);
	}

	public void relse() throws sysdbException {
	}
}
