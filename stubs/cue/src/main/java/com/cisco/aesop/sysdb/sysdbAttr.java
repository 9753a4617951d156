/* Stand-in for the CUE appliance (sysdb API): not the product. See README "Stand-ins". */
package com.cisco.aesop.sysdb;

public class sysdbAttr {
	private final String node;
	private final String name;

	public sysdbAttr(sysdbDir dir, String node, String name) throws sysdbException {
		this(dir.path + "/" + node, name);
	}

	sysdbAttr(String node, String name) {
		this.node = Tree.normalise(node);
		this.name = name;
	}

	public String name() {
		return name;
	}

	public attrValue get(attrType type) throws sysdbException {
		return convert(Tree.get(this, node), type);
	}

	/** @return the schema default */
	public attrValue def(attrType type) throws sysdbException {
		return convert(Tree.def(node, name), type);
	}

	public void set(attrValue value) throws sysdbException {
		Tree.set(this, node, value);
	}

	public void relse() throws sysdbException {
	}

	private attrValue convert(attrValue value, attrType type) throws sysdbException {
		try {
			return value.as(type);
		} catch (NumberFormatException e) {
			throw new sysdbException(node + " " + name + ": " + value + " is not " + type);
		}
	}
}
