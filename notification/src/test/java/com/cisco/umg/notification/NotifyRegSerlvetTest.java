/*
 * Runs the registration-notify servlet in an embedded Jetty server from the web application
 * directory and drives it over HTTP on a free local port. The test writes the primary and
 * secondary gateway settings, turns registration on and marks both sides registered. It then
 * checks the status codes for missing, unknown and known gateway ids, and that a known id resets
 * only its own side's registration status to -1.
 */
package com.cisco.umg.notification;

import static org.junit.Assert.*;

import com.cisco.umg.common.SysdbNodeRegister;
import com.cisco.umg.common.SysdbNodeUmg;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/** The servlet as web.xml maps it, in Jetty */
public class NotifyRegSerlvetTest {

	/**
	 * Returns only the HTTP status; the response body is never read.
	 */
	private static int status(int port, String method, String query) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/reg-notify" + query).openConnection();
		con.setRequestMethod(method);
		return con.getResponseCode();
	}

	private static void configure(boolean primary, String id, String ip) {
		SysdbNodeUmg umg = new SysdbNodeUmg(primary);
		umg.setUmgID(id);
		umg.setStdIP(ip);
		umg.writeToSysdb();
	}

	@Test
	public void marksTheNamedGatewayOffline() throws Exception {
		Server web = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		// Parent-first class loading makes the servlet use the test's classes, so both see the
		// same static registration state.
		app.setParentLoaderPriority(true);
		web.setHandler(app);
		web.start();
		try {
			int port = ((ServerConnector) web.getConnectors()[0]).getLocalPort();
			configure(true, "100", "127.0.0.1");
			configure(false, "200", "127.0.0.2");
			// Before registration is switched on, even a configured id answers 500.
			assertEquals(500, status(port, "GET", "?umg=100"));

			SysdbNodeRegister.setDoRegister(true);
			long registered = System.currentTimeMillis();
			SysdbNodeRegister.setPrimaryRegistrationStatus(registered);
			SysdbNodeRegister.setSecondaryRegistrationStatus(registered);
			assertEquals(500, status(port, "GET", ""));
			assertEquals(404, status(port, "GET", "?umg=999"));
			assertEquals(registered, SysdbNodeRegister.getPrimaryRegistrationStatus());

			assertEquals(200, status(port, "GET", "?umg=100"));
			assertEquals(-1L, SysdbNodeRegister.getPrimaryRegistrationStatus());
			assertEquals(registered, SysdbNodeRegister.getSecondaryRegistrationStatus());
			assertEquals(200, status(port, "POST", "?umg=200"));
			assertEquals(-1L, SysdbNodeRegister.getSecondaryRegistrationStatus());
		} finally {
			web.stop();
		}
	}
}
