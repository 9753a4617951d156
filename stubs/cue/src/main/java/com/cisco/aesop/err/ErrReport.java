/* Stand-in for the CUE appliance (platform services): not the product. See README "Stand-ins". */
package com.cisco.aesop.err;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Writes log lines with time, module and severity to standard error */
public class ErrReport {
	private final String module;

	public ErrReport(String module) {
		this.module = module;
	}

	public void reportErr(String obj, String method, ESev sev, String msg) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		System.err.println(time + " " + module + " " + sev + " " + obj + " " + method + ": " + msg);
	}
}
