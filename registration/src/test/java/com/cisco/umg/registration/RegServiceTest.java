/*
 * Runs the registration service thread against two local test gateways acting as primary and
 * secondary, and drives it through the shared registration state. One case checks that a negative
 * suspend time deregisters only the secondary, while a positive one deregisters the primary as
 * well. The other case checks that destroy ends the thread both when registration is off and when
 * the monitor halt flag is set.
 */
package com.cisco.umg.registration;

import static org.junit.Assert.*;

import com.cisco.aesop.sysdb.attrValue;
import com.cisco.aesop.sysdb.sysdbAccess;
import com.cisco.umg.common.SysdbNodeRegister;

import org.junit.Test;

import standin.gateway.Gateway;

/** RegService as the program starts it, against two gateway stand-ins */
public class RegServiceTest {

	/**
	 * Polls up to 100 times at 100 ms, about ten seconds, then asserts once more so that a timeout
	 * fails the test.
	 */
	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void negativeSuspendDeregistersTheSecondaryAlone() throws Exception {
		Gateway primary = RegUmgTest.startGateway();
		Gateway secondary = RegUmgTest.startGateway();
		RegService service = new RegService();
		try {
			RegUmgTest.localLocation("500");
			RegUmgTest.configure(true, "100", primary.httpPort(), "", "");
			RegUmgTest.configure(false, "200", secondary.httpPort(), "", "");
			service.start();
			// The pause lets the service thread start before registration is switched on.
			Thread.sleep(500);
			SysdbNodeRegister.setDoRegister(true);
			waitFor(() -> SysdbNodeRegister.getPrimaryRegistrationStatus() > 0 && SysdbNodeRegister.getSecondaryRegistrationStatus() > 0);
			assertTrue(secondary.lastRequest().contains("<umg><primary>100</primary><secondary>200</secondary></umg>"));
			long registered = SysdbNodeRegister.getPrimaryRegistrationStatus();

			SysdbNodeRegister.setSuspend(-(System.currentTimeMillis() + 600000L));
			// After the deregistration the secondary status becomes -21, while the primary keeps
			// its registration time.
			waitFor(() -> SysdbNodeRegister.getSecondaryRegistrationStatus() == -21);
			assertTrue(secondary.lastRequest().contains("<deregister>"));
			Thread.sleep(300);
			assertEquals(registered, SysdbNodeRegister.getPrimaryRegistrationStatus());
			assertFalse(primary.lastRequest().contains("<deregister>"));

			// a positive suspend still takes both sides down
			SysdbNodeRegister.setSuspend(System.currentTimeMillis() + 600000L);
			waitFor(() -> SysdbNodeRegister.getPrimaryRegistrationStatus() == -21);
			assertTrue(primary.lastRequest().contains("<deregister>"));
		} finally {
			service.destroy();
			primary.stop();
			secondary.stop();
		}
	}

	@Test
	public void destroyEndsTheServiceIdleOrOffline() throws Exception {
		SysdbNodeRegister.setDoRegister(false);
		RegService idle = new RegService();
		idle.start();
		idle.destroy(); // before the service waits
		idle.join(5000);
		assertFalse(idle.isAlive());

		sysdbAccess monitor = new sysdbAccess("/sw/apps/monitor");
		// Setting the monitor halt flag to 1 starts the service offline; the finally block sets it
		// back to 0 because the value stays in the shared store for later tests.
		monitor.set("ctrl", "halt", new attrValue(1));
		RegService offline = new RegService();
		try {
			offline.start();
			Thread.sleep(500);
			offline.destroy();
			offline.join(5000);
			assertFalse(offline.isAlive());
		} finally {
			monitor.set("ctrl", "halt", new attrValue(0));
		}
	}
}
