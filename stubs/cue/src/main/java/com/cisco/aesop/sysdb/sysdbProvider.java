/* Stand-in for the CUE appliance (sysdb API): not the product. See README "Stand-ins". */
package com.cisco.aesop.sysdb;

/** Hung on a node by sysdbProducer.node_handle(): asked on every get and set of the node. */
public interface sysdbProvider {
	/** @return false (or a throw) refuses the set */
	boolean check(sysdbProducer producer, sysdbAttr attr, attrValue newValue) throws nativeSysdbException, xactSysdbException;

	/** a throw refuses the set, and the caller gets that exception */
	void commit(sysdbProducer producer, sysdbAttr attr, attrValue newValue) throws nativeSysdbException, xactSysdbException;

	/** @return the value to answer, or null for the stored one */
	attrValue get(sysdbProducer producer, sysdbAttr attr, attrValue stored) throws nativeSysdbException, xactSysdbException;

	void startup(sysdbProducer producer) throws nativeSysdbException, xactSysdbException;
}
