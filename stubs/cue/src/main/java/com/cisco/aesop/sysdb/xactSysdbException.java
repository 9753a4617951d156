/* Stand-in for the CUE appliance (sysdb API): not the product. See README "Stand-ins". */
package com.cisco.aesop.sysdb;

/** A provider's refusal of a transaction; the caller of the set gets it with its message. */
public class xactSysdbException extends sysdbException {
	public xactSysdbException(String msg) {
		super(msg);
	}
}
