/*
 * Checks the static registration helpers against sysdb and the database. isDoRegister follows its
 * setter, and setUmgOffline changes only a side whose status holds a registration time. A status
 * of 0 resets the XDR value kept under 1, and the GUIDs are read from and written to the
 * umg_gateway rows.
 */
package com.cisco.umg.common;

import static org.junit.Assert.*;

import com.cisco.aesop.sysdb.attrValue;

import org.junit.Test;

public class SysdbNodeRegisterTest {

	@Test
	public void isDoRegisterTakesEitherSide() throws Exception {
		assertFalse(SysdbNodeRegister.isDoRegister());
		SysdbNodeRegister.setDoRegister(true);
		assertTrue(SysdbNodeRegister.isDoRegister());
		// Writing 16 to the yes attribute directly keeps the result true, and setDoRegister(false)
		// afterwards still turns it off.
		ClientSysdbAccess.setUmg("register", "yes", new attrValue(16));
		assertTrue(SysdbNodeRegister.isDoRegister());
		SysdbNodeRegister.setDoRegister(false);
		assertFalse(SysdbNodeRegister.isDoRegister());
	}

	@Test
	public void setUmgOfflineTouchesOnlyARegisteredSide() {
		SysdbNodeRegister.setPrimaryRegistrationStatus(System.currentTimeMillis());
		SysdbNodeRegister.setSecondaryRegistrationStatus(-4);
		// The registered primary takes -2, and the secondary at -4 is left as it is. With neither
		// side registered, the active value is 0.
		SysdbNodeRegister.setUmgOffline(17, -2L);
		assertEquals(-2L, SysdbNodeRegister.getPrimaryRegistrationStatus());
		assertEquals(-4L, SysdbNodeRegister.getSecondaryRegistrationStatus());
		assertEquals(0, SysdbNodeRegister.getActiveUmg());

		SysdbNodeRegister.setSecondaryRegistrationStatus(System.currentTimeMillis());
		assertEquals(16, SysdbNodeRegister.getActiveUmg());
		// The secondary is expected to read -1, not the 5 passed in.
		SysdbNodeRegister.setUmgOffline(16, 5L);
		assertEquals(-1L, SysdbNodeRegister.getSecondaryRegistrationStatus());
	}

	@Test
	public void statusZeroResetsTheXdr() {
		SysdbNodeDirectory.setUmgXDR(1, 1);
		SysdbNodeDirectory.setUmgXDR(16, 1);
		// A non-zero status leaves the XDR value alone. Only 0 resets it, and only the value under
		// 1, not the one under 16.
		SysdbNodeRegister.setPrimaryRegistrationStatus(-2);
		assertEquals(1, SysdbNodeDirectory.getUmgXDR(1));
		SysdbNodeRegister.setPrimaryRegistrationStatus(0);
		assertEquals(0, SysdbNodeDirectory.getUmgXDR(1));
		assertEquals(1, SysdbNodeDirectory.getUmgXDR(16));
	}

	@Test
	public void guidFallsBackToUmgGateway() {
		Utils.updateAesopDB("delete from umg_gateway");
		Utils.updateAesopDB("insert into umg_gateway (idx, guid) values (0, 'G-DB-0'), (1, 'G-DB-1')");
		assertEquals("G-DB-0", SysdbNodeRegister.getPrimaryGUID());
		assertEquals("G-DB-1", SysdbNodeRegister.getSecondaryGUID());

		// The setter writes through, so the idx 1 row reads G-NEW afterwards.
		SysdbNodeRegister.setSecondaryGUID("G-NEW");
		assertEquals("G-NEW", SysdbNodeRegister.getSecondaryGUID());
		QueryResultSet rs = Utils.queryAesopDB("select guid from umg_gateway where idx = 1");
		try {
			assertTrue(rs.next());
			assertEquals("G-NEW", rs.getResultSet().getString(1));
		} catch (Exception e) {
			fail(e.toString());
		} finally {
			rs.close();
		}
	}
}
