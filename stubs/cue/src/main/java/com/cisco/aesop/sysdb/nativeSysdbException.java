/* Stand-in for the CUE appliance (sysdb API): not the product. See README "Stand-ins". */
package com.cisco.aesop.sysdb;

public class nativeSysdbException extends sysdbException {
	public nativeSysdbException(String msg) {
		super(msg);
	}
}
