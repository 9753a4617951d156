/* Stand-in for the CUE appliance (platform services): not the product. See README "Stand-ins". */
package com.cisco.aesop.startup;

/** The start-up phases of an application; the stand-in has no other services to wait for, so they pass at once. */
public class StartupSync {
	public static final int APP_SERV_DONE = 1;
	public static final int APP_CONF_READY = 2;
	public static final int APP_CONF_DONE = 3;
	public static final int APP_ONLINE = 4;

	public StartupSync(String name) {
	}

	public void waitfor(int phase) throws InterruptedException {
	}

	public void arrived(int phase) {
	}
}
