/* Stand-in for the CUE appliance (sysdb API): not the product. See README "Stand-ins". */
package com.cisco.aesop.sysdb;

import java.util.ArrayList;
import java.util.List;

public class sysdbDir {
	final String path;

	public sysdbDir(String path) throws sysdbException {
		this.path = Tree.normalise(path);
	}

	/** @return an Iterator of the sysdbNode children of this dir */
	public Iterator node_iterator() throws sysdbException {
		List nodes = new ArrayList();
		for (String name : Tree.children(path))
			nodes.add(new sysdbNode(name));
		return new Iterator(nodes);
	}

	public void relse() throws sysdbException {
	}
}
