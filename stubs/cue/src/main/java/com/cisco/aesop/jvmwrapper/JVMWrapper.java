/* Stand-in for the CUE appliance (platform services): not the product. See README "Stand-ins". */
package com.cisco.aesop.jvmwrapper;

import java.net.URLConnection;
import java.net.URLStreamHandler;

public class JVMWrapper {
	/** @return null: new URL(null, spec, null) takes the JDK's own handler, timeouts are set on the connection */
	public static URLStreamHandler getHttpTimeoutHandler(int timeoutMS) {
		return null;
	}

	public static void setConnectTimeout(URLConnection con, int timeoutMS) {
		con.setConnectTimeout(timeoutMS);
	}

	public static void setReadTimeout(URLConnection con, int timeoutMS) {
		con.setReadTimeout(timeoutMS);
	}
}
