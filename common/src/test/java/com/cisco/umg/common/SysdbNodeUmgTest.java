/*
 * Round-trips gateway nodes through sysdb. A fresh primary reads the defaults, written values read
 * back through a new object, and the secondary stays separate from the primary. The second test
 * checks the values that writeToSysdb replaces.
 */
package com.cisco.umg.common;

import static org.junit.Assert.*;

import org.junit.Test;

public class SysdbNodeUmgTest {

	@Test
	public void readsSchemaDefaultsAndKeepsPrimaryAndSecondaryApart() {
		SysdbNodeUmg primary = new SysdbNodeUmg(true);
		primary.readFromSysdb(true);
		assertEquals("", primary.getUmgID());
		assertEquals(80, primary.getHttpPort());
		assertEquals(25, primary.getVpimPort());
		assertEquals(5, primary.getRetryIntervalInMin());
		assertFalse(primary.isConfigured());

		primary.setUmgID("100");
		primary.setStdIP("10.0.0.1");
		primary.setHttpIP("10.0.0.2");
		primary.setRegistrationID("jdoe");
		primary.setRetryIntervalInMin(10);
		primary.writeToSysdb();

		SysdbNodeUmg readBack = new SysdbNodeUmg(true);
		readBack.readFromSysdb(true);
		assertEquals("100", readBack.getUmgID());
		assertEquals("10.0.0.2", readBack.getHttpIP());
		assertEquals("jdoe", readBack.getRegistrationID());
		// 10 minutes are stored and read back as 10 × 60 × 1000 = 600000 ms.
		assertEquals(600000L, readBack.getRetryIntervalInMS());
		// The written id and address make the node count as configured.
		assertTrue(readBack.isConfigured());

		SysdbNodeUmg secondary = new SysdbNodeUmg(false);
		secondary.readFromSysdb(true);
		assertEquals("", secondary.getUmgID());
		assertFalse(secondary.isConfigured());
	}

	@Test
	public void writeFallsBackToDefaultPortsAndNoNegativeRetry() {
		SysdbNodeUmg umg = new SysdbNodeUmg(false);
		umg.setStdIP("10.0.0.3");
		// Ports 70000 and 0 are not kept, and reading back gives the defaults 80 and 25; the retry
		// interval of -3 reads back as 0.
		umg.setHttpPort(70000);
		umg.setVpimPort(0);
		umg.setRetryIntervalInMin(-3);
		umg.writeToSysdb();

		SysdbNodeUmg readBack = new SysdbNodeUmg(false);
		readBack.readFromSysdb(true);
		assertEquals(80, readBack.getHttpPort());
		assertEquals(25, readBack.getVpimPort());
		assertEquals(0, readBack.getRetryIntervalInMin());
	}
}
