/*
 * Drives the configuration and exec commands through a real CliShell and checks both the printed
 * text and what is stored in sysdb. Each call to run feeds a whole session of typed lines to a
 * fresh shell and returns everything it printed, prompts included, so every session that changes
 * configuration must open with "configure terminal". The helpers umg, register and lookupFlag read
 * stored state back after a session. reset runs before every test because all tests share one
 * sysdb, and it puts both gateway nodes and the registration, lookup and directory values back to
 * a known start.
 */
package com.cisco.umg.cli;

import static org.junit.Assert.*;

import com.cisco.aesop.cli.CliShell;
import com.cisco.aesop.sysdb.attrType;
import com.cisco.aesop.sysdb.attrValue;
import com.cisco.aesop.util.Encode;
import com.cisco.umg.common.ClientSysdbAccess;
import com.cisco.umg.common.SysdbNodeDirectory;
import com.cisco.umg.common.SysdbNodeRegister;
import com.cisco.umg.common.SysdbNodeUmg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

/** The commands of umg_cli.xml typed into the console shell */
public class CliCommandsTest {

	/**
	 * Joins the lines with newlines and adds a final one so the last command is also read. The
	 * shell stops at the end of the input, and the autoflushing PrintStream leaves all output,
	 * prompts and confirmation questions included, in the returned string. Answers such as "y" or
	 * "n" are simply the next line.
	 */
	private static String run(String... lines) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] in = (String.join("\n", lines) + "\n").getBytes();
		new CliShell(new Install(), new ByteArrayInputStream(in), new PrintStream(out, true)).run();
		return out.toString();
	}

	/**
	 * Builds a new node for the primary or secondary gateway and reads the stored values into it,
	 * so assertions see what a session saved rather than an in-memory copy.
	 */
	private static SysdbNodeUmg umg(boolean primary) {
		SysdbNodeUmg umg = new SysdbNodeUmg(primary);
		umg.readFromSysdb(true);
		return umg;
	}

	/**
	 * Reads one 64-bit attribute of the register node; the tests use it for the suspend time.
	 */
	private static long register(String attr) throws Exception {
		return ClientSysdbAccess.getUmg("register", attr, attrType.INT64).int64();
	}

	/**
	 * Reads the lookup flag, which the directory lookup commands set to -1, 0 or 1, as
	 * registrationLookupTuiPromptAndInterval shows.
	 */
	private static int lookupFlag() throws Exception {
		return ClientSysdbAccess.getUmg("lookup", "flag", attrType.INT32).int32();
	}

	/**
	 * Leaves both gateways reset and written, registration off and not suspended, both statuses 0,
	 * the lookup flag 0 and the exchange interval 2. The interval of 2 is the same value that "no
	 * messaging-gateway directory exchange interval" restores. showRunningConfigReadsBackIn also
	 * calls this mid-test to wipe what it configured.
	 */
	@Before
	public void reset() throws Exception {
		for (boolean primary : new boolean[] {true, false}) {
			SysdbNodeUmg umg = new SysdbNodeUmg(primary);
			umg.resetUMG();
			umg.writeToSysdb();
		}
		SysdbNodeRegister.setDoRegister(false);
		SysdbNodeRegister.setSuspend(0);
		SysdbNodeRegister.setPrimaryRegistrationStatus(0);
		SysdbNodeRegister.setSecondaryRegistrationStatus(0);
		ClientSysdbAccess.setUmg("lookup", "flag", new attrValue(0));
		SysdbNodeDirectory.setDirexInterval(2);
		SysdbNodeDirectory.setTriggerXdd(0);
	}

	@Test
	public void primaryAndSecondary() throws Exception {
		// A secondary cannot be made before a primary exists.
		assertTrue(run("configure terminal", "messaging-gateway secondary 200 127.0.0.2")
				.contains("Primary messaging gateway needs to be configured first"));
		// An id of eleven digits is rejected.
		assertTrue(run("configure terminal", "messaging-gateway primary 12345678901 127.0.0.1").contains("Invalid UMG id"));
		assertTrue(run("configure terminal", "messaging-gateway primary 100 224.0.0.1").contains("224.0.0.1 is a multicast address"));
		// None of the three refused commands stored a primary.
		assertFalse(umg(true).isConfigured());

		// In one session the primary is made and left with "end messaging-gateway". The secondary
		// is then tried with the primary's id and with the primary's address, and only the third
		// try, with id 200 and a new address, is stored.
		String out = run("configure terminal", "messaging-gateway primary 100 127.0.0.1", "end messaging-gateway",
				"messaging-gateway secondary 100 127.0.0.2", "messaging-gateway secondary 200 127.0.0.1",
				"messaging-gateway secondary 200 127.0.0.2", "end messaging-gateway");
		assertTrue(out.contains("se-cue(config-messaging-gateway)#"));
		assertTrue(out.contains("Unable to assign messaging gateway id 100 as it has already been assigned"));
		assertTrue(out.contains("Unable to assign 127.0.0.1 as it is already been assigned without NAT"));
		assertEquals("100", umg(true).getUmgID());
		assertEquals("200", umg(false).getUmgID());

		// a change asks before it overwrites
		assertTrue(run("configure terminal", "messaging-gateway primary 101 127.0.0.1", "n").contains("Abort"));
		assertEquals("100", umg(true).getUmgID());
		run("configure terminal", "messaging-gateway primary 101 127.0.0.1", "y");
		assertEquals("101", umg(true).getUmgID());

		// removing the primary moves the secondary up
		out = run("configure terminal", "no messaging-gateway primary", "y");
		assertTrue(out.contains("Do you wish to continue"));
		assertEquals("200", umg(true).getUmgID());
		assertEquals("127.0.0.2", umg(true).getStdIP());
		assertFalse(umg(false).isConfigured());
		// Suspend holds a time in milliseconds, so a value past the current clock means
		// registration was put off.
		assertTrue(register("suspend") > System.currentTimeMillis());
	}

	@Test
	public void aConfigurationThatIsNotSavedIsAnError() throws Exception {
		// With the client released the save fails, so the session reports it and never shows the
		// submode prompt. The finally block restores the client so the check after it and the
		// later tests can read sysdb again.
		ClientSysdbAccess.release();
		try {
			String out = run("configure terminal", "messaging-gateway primary 100 127.0.0.1");
			assertTrue(out.contains("The primary messaging gateway configuration was not saved"));
			assertFalse(out.contains("se-cue(config-messaging-gateway)#"));
		} finally {
			ClientSysdbAccess.reset();
		}
		assertFalse(umg(true).isConfigured());
	}

	@Test
	public void usernameTextEncryptedAndNo() throws Exception {
		// The encrypted form is made from a user name and a password, and the test offers it under
		// two different names.
		String enc = new Encode("jdoe", "s3cret").Encrypt();
		// Of the four username lines only the first is stored. The 21-character name breaks the
		// 16-character limit. The two encrypted lines, this string under the name other and the
		// malformed zz, give the two encrypted-password errors asserted below.
		String out = run("configure terminal", "messaging-gateway primary 100 127.0.0.1",
				"username jdoe password text secret",
				"username averyveryverylongname password text x",
				"username other password encrypted \"" + enc + "\"",
				"username jdoe password encrypted zz");
		assertTrue(out.contains("username and password should not be longer than 16 characters"));
		assertTrue(out.contains("Encrypted password incorrect"));
		assertTrue(out.contains("Not a valid hidden password"));
		assertEquals("jdoe", umg(true).getRegistrationID());
		assertEquals("secret", umg(true).getRegistrationPassword());

		// The same encrypted string is accepted under the name it was made with, and it is stored
		// decrypted as s3cret.
		run("configure terminal", "messaging-gateway primary 100 127.0.0.1", "username jdoe password encrypted \"" + enc + "\"");
		assertEquals("s3cret", umg(true).getRegistrationPassword());

		// "no username" clears both values to empty strings, not null.
		run("configure terminal", "messaging-gateway primary 100 127.0.0.1", "no username");
		assertEquals("", umg(true).getRegistrationID());
		assertEquals("", umg(true).getRegistrationPassword());
	}

	@Test
	public void retryInterval() throws Exception {
		String out = run("configure terminal", "messaging-gateway primary 100 127.0.0.1", "retry-interval 10",
				"retry-interval 70000", "retry-interval 123456");
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one counts
		// every occurrence, even one at the very end. Here 70000 and 123456 must each fail once,
		// which leaves 10 stored.
		assertEquals(2, out.split("Invalid input data", -1).length - 1);
		assertEquals(10, umg(true).getRetryIntervalInMin());
		run("configure terminal", "messaging-gateway primary 100 127.0.0.1", "no retry-interval");
		// 5 is the value a fresh node reads, as SysdbNodeUmgTest shows.
		assertEquals(5, umg(true).getRetryIntervalInMin());
	}

	@Test
	public void natHttpAndVpim() throws Exception {
		// 70000 is above the largest port, 65535, and is refused. The VPIM NAT with the same
		// address and port as the HTTP NAT prints the match message, and the assertions still
		// expect the VPIM port to read 8080.
		String out = run("configure terminal", "messaging-gateway primary 100 127.0.0.1", "nat http 127.0.0.1 8080",
				"nat http 127.0.0.1 70000", "nat vpim 127.0.0.1 8080");
		assertTrue(out.contains("Invalid port number"));
		assertTrue(out.contains("HTTP and VPIM NAT settings match"));
		assertEquals(8080, umg(true).getHttpPort());
		assertEquals(8080, umg(true).getVpimPort());

		// The check also runs across gateways: the secondary's HTTP NAT may not equal the VPIM NAT
		// the primary got above.
		out = run("configure terminal", "messaging-gateway secondary 200 127.0.0.2", "nat http 127.0.0.1 8080");
		assertTrue(out.contains("This UMG HTTP NAT settings match other UMG VPIM NAT"));

		run("configure terminal", "messaging-gateway primary 100 127.0.0.1", "no nat http", "no nat vpim");
		assertFalse(umg(true).hasNatConfigured());
	}

	@Test
	public void endSuspendsOnlyAfterAChangeThatNeedsReregistration() throws Exception {
		// A new primary needs re-registration, so "end messaging-gateway" prints the notice and
		// sets suspend more than 20000 ms, that is 20 seconds, past now.
		String out = run("configure terminal", "messaging-gateway primary 100 127.0.0.1", "end messaging-gateway");
		assertTrue(out.contains("Changes made. Re-registration may take a while to complete"));
		assertTrue(register("suspend") > System.currentTimeMillis() + 20000);

		// Cleared so the next session's effect on suspend can be told apart.
		SysdbNodeRegister.setSuspend(0);
		// The id and address are the same as stored, so only the retry interval changes, and that
		// needs no re-registration. There is no notice, suspend stays 0, and the output ends at
		// the config prompt that the end command returns to.
		out = run("configure terminal", "messaging-gateway primary 100 127.0.0.1", "retry-interval 7", "end messaging-gateway");
		assertFalse(out.contains("Changes made"));
		assertEquals(0, register("suspend"));
		assertTrue(out.endsWith("se-cue(config)# "));

		// A credential change does need re-registration, so suspend becomes non-zero.
		run("configure terminal", "messaging-gateway primary 100 127.0.0.1", "username jdoe password text secret", "end messaging-gateway");
		assertTrue(register("suspend") > 0);
	}

	@Test
	public void registrationLookupTuiPromptAndInterval() throws Exception {
		// The warning about the local location is printed, yet the next assertion shows
		// registration is still switched on.
		String out = run("configure terminal", "messaging-gateway registration");
		assertTrue(out.contains("local location is not configured"));
		assertTrue(SysdbNodeRegister.isDoRegister());
		run("configure terminal", "no messaging-gateway registration");
		assertFalse(SysdbNodeRegister.isDoRegister());

		// The flag goes to -1 with lookup off, 0 with it on and 1 with the TUI prompt, and back to
		// 0 when only the prompt is removed.
		run("configure terminal", "no messaging-gateway directory lookup");
		assertEquals(-1, lookupFlag());
		run("configure terminal", "messaging-gateway directory lookup");
		assertEquals(0, lookupFlag());
		run("configure terminal", "messaging-gateway directory lookup tui-prompt");
		assertEquals(1, lookupFlag());
		run("configure terminal", "no messaging-gateway directory lookup tui-prompt");
		assertEquals(0, lookupFlag());

		// 0 is refused as out of range while 30 is stored; removing the interval afterwards
		// restores 2.
		out = run("configure terminal", "messaging-gateway directory exchange interval 0",
				"messaging-gateway directory exchange interval 30");
		assertTrue(out.contains("Interval out of range."));
		assertEquals(30, SysdbNodeDirectory.getDirexInterval());
		run("configure terminal", "no messaging-gateway directory exchange interval");
		assertEquals(2, SysdbNodeDirectory.getDirexInterval());
	}

	@Test
	public void showRunningConfigReadsBackIn() throws Exception {
		// The commands are typed in one order, and show running-config is expected to print them
		// in its own order. nat comes before username, username before retry-interval, and the
		// lookup line before the exchange interval.
		run("configure terminal", "messaging-gateway primary 100 127.0.0.1", "username jdoe password text secret",
				"retry-interval 10", "nat http 127.0.0.1 8080", "end messaging-gateway",
				"messaging-gateway secondary 200 127.0.0.2", "nat vpim 127.0.0.1 2526", "end messaging-gateway",
				"messaging-gateway registration", "messaging-gateway directory exchange interval 30",
				"messaging-gateway directory lookup tui-prompt", "end");
		String shown = run("show running-config");
		String expected = "messaging-gateway primary 100 127.0.0.1\n nat http 127.0.0.1 8080\n username jdoe password encrypted \"";
		assertTrue(shown, shown.contains(expected));
		assertTrue(shown, shown.contains(" retry-interval 10\n end messaging-gateway\nmessaging-gateway secondary 200 127.0.0.2\n"
				+ " nat vpim 127.0.0.1 2526\n end messaging-gateway\nmessaging-gateway registration\n"
				+ "messaging-gateway directory lookup tui-prompt\nmessaging-gateway directory exchange interval 30\n"));
		// The text password appears only in encrypted form.
		assertFalse(shown.contains("secret"));

		// Cuts the output from the first configuration line up to the last prompt, which follows
		// the shown text, so the cut keeps its final newline.
		String config = shown.substring(shown.indexOf("messaging-gateway primary"), shown.lastIndexOf("se-cue#"));
		reset();
		// Replays the shown text in configuration mode, one command per line, ending with end. The
		// round trip must print identical text and decrypt the stored password back to secret.
		run(("configure terminal\n" + config + "end").split("\n"));
		assertEquals(shown, run("show running-config"));
		assertEquals("secret", umg(true).getRegistrationPassword());
	}

	@Test
	public void showMessagingGateway() throws Exception {
		run("configure terminal", "messaging-gateway primary 100 127.0.0.1", "username jdoe password text secret",
				"retry-interval 10", "nat http 127.0.0.1 8080", "end messaging-gateway",
				"messaging-gateway secondary 200 127.0.0.2", "retry-interval 0", "end messaging-gateway",
				"messaging-gateway registration", "messaging-gateway directory lookup tui-prompt");
		// The statuses are written directly after the session. A current time shows the primary as
		// Registered, and -4 shows the secondary as link is down.
		SysdbNodeRegister.setPrimaryRegistrationStatus(System.currentTimeMillis());
		SysdbNodeRegister.setPrimaryDefaultRouteFlag(true);
		SysdbNodeRegister.setSecondaryRegistrationStatus(-4);

		String out = run("show messaging-gateway");
		assertTrue(out.contains("AutoRegister to gateway(s) : Enabled"));
		assertTrue(out.contains("Remote directory lookup : Enabled (with TUI prompt)"));
		// Splits the output at the secondary heading so each assertion checks the right gateway's
		// section.
		String primary = out.substring(out.indexOf("Primary messaging gateway"), out.indexOf("Secondary messaging gateway"));
		String secondary = out.substring(out.indexOf("Secondary messaging gateway"));
		assertTrue(primary.contains("nat http 127.0.0.1 (8080)\n\tnat vpim 127.0.0.1 (25)"));
		assertTrue(primary.contains("Status : Registered ("));
		assertTrue(primary.contains("Default route : Enabled"));
		assertTrue(primary.contains("Location-id : 100\n\tReg-id : jdoe"));
		assertTrue(primary.contains("Retry-interval : 10 minute(s)"));
		assertTrue(secondary.contains("Status : Not Registered (link is down)"));
		assertTrue(secondary.contains("Reg-id : Not Configured"));
		assertTrue(secondary.contains("Retry-interval : Never Retry"));
		assertFalse(secondary.contains("nat http"));
	}

	@Test
	public void execCommandsRefuse() throws Exception {
		// These run without "configure terminal", so they are exec commands. With registration
		// off, the two similar messages, one ending in a period and one without, must each appear,
		// and an unknown line is echoed back as invalid input.
		String out = run("messaging-gateway directory exchange full", "messaging-gateway registration",
				"messaging-gateway registration deregister primary time 10", "no such command");
		assertTrue(out.contains("Registration is not enabled.\n"));
		assertTrue(out.contains("Registration is not enabled\n"));
		assertTrue(out.contains("Voice gateway registration is not enabled"));
		assertTrue(out.contains("Invalid input: no such command"));

		// Registration is turned on and the primary marked registered so the deregister commands
		// get past that first check.
		run("configure terminal", "messaging-gateway primary 100 127.0.0.1", "end messaging-gateway", "messaging-gateway registration");
		SysdbNodeRegister.setPrimaryRegistrationStatus(System.currentTimeMillis());
		// There is no secondary to deregister, and 5 is outside the accepted period.
		out = run("messaging-gateway registration deregister secondary time 10",
				"messaging-gateway registration deregister primary time 5");
		assertTrue(out.contains("secondary gateway is not configured"));
		assertTrue(out.contains("Invalid range of the period of time"));

		out = run("messaging-gateway registration deregister primary time 10", "n");
		assertTrue(out.contains("Abort"));
		run("messaging-gateway registration deregister primary time 10", "y");
		// Deregistering for 10 minutes sets suspend about 10 minutes ahead; checking only 9 keeps
		// the time spent in the session from failing the test.
		assertTrue(register("suspend") > System.currentTimeMillis() + 9 * 60000);

		// Nothing in this test clears the trigger, so it stays 2 and the update request after it
		// is refused as in progress.
		run("messaging-gateway directory exchange full");
		assertEquals(2, SysdbNodeDirectory.getTriggerXdd());
		assertTrue(run("messaging-gateway directory exchange update").contains("A directory exchange is already in progress."));
		// With suspend cleared, the exec registration command sets it to exactly 1.
		SysdbNodeRegister.setSuspend(0);
		run("messaging-gateway registration");
		assertEquals(1, register("suspend"));
	}
}
