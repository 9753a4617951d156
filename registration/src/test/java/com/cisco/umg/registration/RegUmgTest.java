/*
 * Registers the primary side against a local test gateway and checks what the registration leaves
 * behind: the status time, default-route flag, next registration time, the GUID in the shared
 * state and in the umg_gateway table, and the XML the gateway received. Each test starts from a
 * cleared table, location 500 and a fresh gateway on a free port. Other cases cover authentication
 * after a failed login, the negative failure codes and deregistration. The static helpers are
 * shared with the service test.
 */
package com.cisco.umg.registration;

import static org.junit.Assert.*;

import com.cisco.aesop.sysdb.attrValue;
import com.cisco.aesop.sysdb.sysdbAccess;
import com.cisco.umg.common.QueryResultSet;
import com.cisco.umg.common.SysdbNodeRegister;
import com.cisco.umg.common.SysdbNodeUmg;
import com.cisco.umg.common.Utils;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.gateway.Gateway;

/** Registration of RegUmg against the gateway stand-in */
public class RegUmgTest {
	private Gateway gateway;

	/**
	 * Port 0 lets the system pick free HTTP and SMTP ports, and mail goes to a new temporary
	 * directory. Each extra setting is key=value split at the first '=', so a value may itself
	 * hold '='; a setting without '=' makes substring throw.
	 */
	static Gateway startGateway(String... settings) throws Exception {
		Properties p = new Properties();
		p.setProperty("http.port", "0");
		p.setProperty("smtp.port", "0");
		p.setProperty("mail", Files.createTempDirectory("mail").toString());
		for (String s : settings)
			p.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
		Gateway g = new Gateway(p);
		g.start();
		return g;
	}

	/**
	 * Writes the local location to the shared store with the given id, a fixed domain and prefix
	 * 555, enabled; the registration request takes its location-id, prefix and hostname from these
	 * values.
	 */
	static void localLocation(String id) throws Exception {
		sysdbAccess local = new sysdbAccess("/sw/local/location");
		local.set("local", "id", new attrValue(id));
		local.set("local", "domain", new attrValue("cue.example.com"));
		local.set("local", "prefix", new attrValue("555"));
		local.set("local", "enabled", new attrValue(1));
	}

	static void configure(boolean primary, String id, int httpPort, String regId, String regPwd) {
		SysdbNodeUmg umg = new SysdbNodeUmg(primary);
		umg.setUmgID(id);
		umg.setStdIP("127.0.0.1");
		umg.setHttpIP("127.0.0.1");
		umg.setHttpPort(httpPort);
		umg.setRegistrationID(regId);
		umg.setRegistrationPassword(regPwd);
		umg.writeToSysdb();
	}

	/**
	 * A new RegUmg for the primary side reads the settings just written, so each call sees the
	 * latest configure and localLocation; the result is the registration status.
	 */
	private static long register() throws Throwable {
		RegUmg umg = new RegUmg(true);
		umg.readFromSysdb();
		return umg.doRegister();
	}

	@Before
	public void setUp() throws Exception {
		Utils.updateAesopDB("delete from umg_gateway");
		// Rows 0 and 1 must exist before registering; the primary's GUID is read back from row 0.
		Utils.updateAesopDB("insert into umg_gateway (idx) values (0), (1)");
		localLocation("500");
		SysdbNodeRegister.setDoRegister(true);
		gateway = startGateway();
		configure(true, "100", gateway.httpPort(), "", "");
	}

	@After
	public void tearDown() {
		gateway.stop();
	}

	@Test
	public void registrationKeepsStatusGuidRouteAndNextRegistration() throws Throwable {
		long before = System.currentTimeMillis();
		long status = register();
		assertTrue(status >= before);
		assertEquals(status, SysdbNodeRegister.getPrimaryRegistrationStatus());
		assertTrue(SysdbNodeRegister.getPrimaryDefaultRouteFlag());
		long next = SysdbNodeRegister.getPrimaryNextRegistrationMS();
		// The next registration falls between 60 and 61 minutes after the status time.
		assertTrue(next >= status + 60 * 60000L && next < status + 61 * 60000L);
		String guid = SysdbNodeRegister.getPrimaryGUID();
		assertEquals(36, guid.length());
		QueryResultSet rs = Utils.queryAesopDB("select guid from umg_gateway where idx = 0");
		assertTrue(rs.next());
		assertEquals(guid, rs.getResultSet().getString(1));
		rs.close();

		String xml = gateway.lastRequest();
		assertTrue(xml, xml.contains("<location-id>500</location-id>"));
		assertTrue(xml, xml.contains("<prefix>555</prefix><hostname>cue.example.com</hostname>"));
		assertTrue(xml, xml.contains("<umg><primary>100</primary></umg>"));
		// A first registration sends no GUID element.
		assertFalse(xml, xml.contains("<guid>"));

		// the next registration gives the GUID it got
		register();
		assertTrue(gateway.lastRequest().contains("<guid>" + guid + "</guid>"));
		assertEquals(guid, SysdbNodeRegister.getPrimaryGUID());
	}

	@Test
	public void authenticatesOn401() throws Throwable {
		gateway.stop();
		gateway = startGateway("user=umgreg", "password=pw", "default-route=no");
		configure(true, "100", gateway.httpPort(), "umgreg", "wrong");
		assertEquals(-3, register());
		assertEquals("Not Registered (authentication failed)",
				com.cisco.umg.common.Constants.getRegStatusString((int) SysdbNodeRegister.getPrimaryRegistrationStatus()));
		configure(true, "100", gateway.httpPort(), "umgreg", "pw");
		assertTrue(register() > 0);
		assertFalse(SysdbNodeRegister.getPrimaryDefaultRouteFlag());
	}

	@Test
	public void failureCodes() throws Throwable {
		// A location id holding '<' gives -7.
		localLocation("5<0");
		assertEquals(-7, register());
		localLocation("500");

		Utils.sendHttpPost("http://127.0.0.1:" + gateway.httpPort() + "/register",
				"<register><endpoint><ip>10.9.9.9</ip><location-id>500</location-id></endpoint></register>", null, null);
		assertEquals(-6, register());

		gateway.stop();
		gateway = startGateway("block=500");
		configure(true, "100", gateway.httpPort(), "", "");
		// A gateway started with block=500 gives -5.
		assertEquals(-5, register());

		int closed;
		// The socket closes when the try ends, leaving a port with no listener, and registering
		// there gives -4.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		configure(true, "100", closed, "", "");
		assertEquals(-4, register());

		new sysdbAccess("/sw/local/location").set("local", "domain", new attrValue(""));
		// An empty local domain gives -31.
		assertEquals(-31, register());
	}

	@Test
	public void deregistrationForgetsTheEndpoint() throws Throwable {
		RegUmg umg = new RegUmg(true);
		umg.readFromSysdb();
		assertTrue(umg.doRegister() > 0);
		assertTrue(umg.deRegister(0));
		assertTrue(gateway.lastRequest().startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><deregister><endpoint><location-id>500</location-id><guid>"));
		assertEquals(0, SysdbNodeRegister.getPrimaryRegistrationStatus());
		assertEquals(0, SysdbNodeRegister.getPrimaryNextRegistrationMS());
		// a second deregistration has nothing to send
		assertFalse(umg.deRegister(System.currentTimeMillis() + 60000));
		// With nothing registered, the call returns false and the status becomes -21.
		assertEquals(-21, SysdbNodeRegister.getPrimaryRegistrationStatus());
	}
}
