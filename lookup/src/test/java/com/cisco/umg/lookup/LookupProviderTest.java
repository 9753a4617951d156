/*
 * Starts a Gateway on free ports and a LookupProvider, then sets lookup attributes in sysdb and
 * checks the message each refusal carries. refused returns null when a set is accepted, and cached
 * reads the remote_location row for an id as type, domain and prefix. The single test walks from
 * no active gateway, through successful and failed lookups, to a disabled cache and a stopped
 * gateway.
 */
package com.cisco.umg.lookup;

import static org.junit.Assert.*;

import com.cisco.aesop.sysdb.attrValue;
import com.cisco.aesop.sysdb.sysdbAccess;
import com.cisco.aesop.sysdb.sysdbException;
import com.cisco.umg.common.QueryResultSet;
import com.cisco.umg.common.SysdbNodeRegister;
import com.cisco.umg.common.SysdbNodeUmg;
import com.cisco.umg.common.Utils;

import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

import standin.gateway.Gateway;

/** Sets of sysdb lookup, as the CLI and the CUE make them, through LookupProvider to the gateway stand-in */
public class LookupProviderTest {

	/**
	 * A refused set throws sysdbException, and its message is returned for comparison.
	 */
	private static String refused(String attr, String value) {
		try {
			new sysdbAccess("/sw/apps/umg").set("lookup", attr, new attrValue(value));
			return null;
		} catch (sysdbException e) {
			return e.getMessage();
		}
	}

	private static String cached(String id) throws Exception {
		QueryResultSet rs = Utils.queryAesopDB("select type, email_domain, phone_prefix from remote_location where id = '" + id + "'");
		try {
			return rs.next() ? rs.getResultSet().getInt(1) + " " + rs.getResultSet().getString(2) + " " + rs.getResultSet().getString(3) : null;
		} finally {
			rs.close();
		}
	}

	@Test
	public void cachesALocationAndRefusesUnknownOnesOrADisabledCache() throws Exception {
		Properties p = new Properties();
		p.setProperty("http.port", "0");
		p.setProperty("smtp.port", "0");
		p.setProperty("mail", Files.createTempDirectory("mail").toString());
		Gateway gateway = new Gateway(p);
		gateway.start();
		try {
			Utils.updateAesopDB("delete from remote_location");
			// Kept for its effect only; the sets below expect its answers.
			new LookupProvider();
			new sysdbAccess("/sw/local/location").set("cache", "enabled", new attrValue(1));
			// The cache is on, but no primary has been written yet.
			assertEquals("no active gateway avaiable", refused("location", "600"));

			// The primary's HTTP address and port point at the gateway, and a current registration
			// time makes it active.
			SysdbNodeUmg umg = new SysdbNodeUmg(true);
			umg.setUmgID("100");
			umg.setStdIP("127.0.0.1");
			umg.setHttpIP("127.0.0.1");
			umg.setHttpPort(gateway.httpPort());
			umg.writeToSysdb();
			SysdbNodeRegister.setPrimaryRegistrationStatus(System.currentTimeMillis());

			assertNull(refused("location", "600"));
			assertEquals("4096 sj.example.com 408", cached("600"));
			assertNull(refused("rawquery", "number=1234"));

			// A row already cached for 999 is removed when the gateway knows no such location.
			Utils.updateAesopDB("insert into remote_location (id, type) values ('999', 4096)");
			assertEquals("no location found from gateway", refused("location", "999"));
			assertNull(cached("999"));
			assertEquals("no match found from gateway", refused("rawquery", "number=9999"));

			new sysdbAccess("/sw/local/location").set("cache", "enabled", new attrValue(0));
			assertEquals("cache not enabled", refused("location", "700"));
			assertNull(cached("700"));

			// With the gateway stopped, the lookup fails with some message and the primary is
			// marked -2.
			gateway.stop();
			new sysdbAccess("/sw/local/location").set("cache", "enabled", new attrValue(1));
			assertNotNull(refused("location", "700"));
			assertEquals(-2L, SysdbNodeRegister.getPrimaryRegistrationStatus());
		} finally {
			// Stops the gateway even when an assertion fails first; on the normal path it is
			// stopped a second time.
			gateway.stop();
		}
	}
}
