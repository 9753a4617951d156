/* Stand-in for the CUE appliance (sysdb API): not the product. See README "Stand-ins". */
package com.cisco.aesop.sysdb;

public class sysdbException extends Exception {
	public sysdbException(String msg) {
		super(msg);
	}
}
