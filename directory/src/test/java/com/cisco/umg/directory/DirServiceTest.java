/*
 * Runs DirService with its ChangeMonitor against a Gateway that accepts SMTP and writes each
 * received message to a numbered .eml file in a temporary directory. The tests run in name order,
 * a to f, because they share the service, the gateway, the mail directory and the change numbers,
 * and each expects the messages and last_ccn left by the one before. start seeds the tables, the
 * local location and three mailbox users, points the primary's VPIM at the gateway and starts the
 * service. message and exchange poll for results for up to ten seconds.
 */
package com.cisco.umg.directory;

import static org.junit.Assert.*;

import com.cisco.aesop.sysdb.attrValue;
import com.cisco.aesop.sysdb.sysdbAccess;
import com.cisco.umg.common.QueryResultSet;
import com.cisco.umg.common.SysdbNodeDirectory;
import com.cisco.umg.common.SysdbNodeRegister;
import com.cisco.umg.common.SysdbNodeUmg;
import com.cisco.umg.common.Utils;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.gateway.Gateway;

/** DirService and its ChangeMonitor as the program starts them, sending to the gateway stand-in's SMTP */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DirServiceTest {
	private static Gateway gateway;
	private static File mail;
	private static DirService service;
	/**
	 * A free port chosen once in start and reused when test e points the primary back at the SMTP
	 * server.
	 */
	private static int smtpPort;
	/**
	 * Written as the first user's spoken name; the full exchange must carry these bytes unchanged
	 * in base64.
	 */
	private static final byte[] SPOKEN_NAME = {'R', 'I', 'F', 'F', 0, 1, 2, (byte) 0x80, (byte) 0xff};

	private static void cue(String path, String node, String attr, String value) throws Exception {
		new sysdbAccess(path).set(node, attr, new attrValue(value));
	}

	/**
	 * Makes uid a mailbox owner with an extension and a name, set in the sysdb nodes the tests
	 * read them from.
	 */
	private static void user(String uid, String ext, String given, String sur) throws Exception {
		cue("/sw/apps/Voicemail/mbxSubs", uid, "personalMbx", "1");
		cue("/sw/local/users/" + uid, "TelephoneNumbers", "primaryExtension", ext);
		cue("/sw/local/users/" + uid, "Name", "givenName", given);
		cue("/sw/local/users/" + uid, "Name", "surName", sur);
	}

	/**
	 * Rows go into a TreeSet as id:extension:type, so the comparison ignores row order.
	 */
	private static String table() throws Exception {
		TreeSet<String> rows = new TreeSet<>();
		QueryResultSet rs = Utils.queryAesopDB("select id, extension, type from umg_directory");
		while (rs.next())
			rows.add(rs.getResultSet().getString(1) + ":" + rs.getResultSet().getString(2) + ":" + rs.getResultSet().getInt(3));
		rs.close();
		return rows.toString();
	}

	private static long lastCcn() throws Exception {
		QueryResultSet rs = Utils.queryAesopDB("select last_ccn from umg_gateway where idx = 0");
		try {
			rs.next();
			return rs.getResultSet().getLong(1);
		} finally {
			rs.close();
		}
	}

	/** @return the text of message n of the stand-in, waiting for it */
	private static String message(int n) throws Exception {
		// Files are named with four digits, 0001.eml for the first message. Polling 100 times at
		// 100 ms waits up to 10 seconds.
		File f = new File(mail, String.format("%04d.eml", n));
		for (int i = 0; i < 100 && !f.exists(); i++)
			Thread.sleep(100);
		assertTrue("message " + n, f.exists());
		return new String(Files.readAllBytes(f.toPath()));
	}

	/**
	 * Sets the trigger and waits up to 10 seconds for the service to put it back to 0; a timeout
	 * does not fail here.
	 */
	private static void exchange(int type) throws InterruptedException {
		SysdbNodeDirectory.setTriggerXdd(type);
		for (int i = 0; i < 100 && SysdbNodeDirectory.getTriggerXdd() != 0; i++)
			Thread.sleep(100);
	}

	@BeforeClass
	public static void start() throws Exception {
		Utils.updateAesopDB("delete from umg_gateway");
		Utils.updateAesopDB("insert into umg_gateway (idx, last_ccn) values (0, 0), (1, 0)");
		Utils.updateAesopDB("delete from umg_directory");
		// A row for a user that does not exist, which the first reload must drop.
		Utils.updateAesopDB("insert into umg_directory (id, extension, type) values ('gone', '1999', 0)");
		Utils.updateAesopDB("delete from umg_del_directory");
		// Restarts change numbers so the totals 4 and 9 asserted later come from these tests
		// alone.
		Utils.queryAesopDB("select setval('cue_cn_seq', 0)").close();

		cue("/sw/local/location", "local", "id", "500");
		cue("/sw/local/location", "local", "domain", "cue.example.com");
		cue("/sw/local/location", "local", "prefix", "555");
		cue("/sw/local/location", "local", "enabled", "1");
		File wav = File.createTempFile("jdoe", ".wav");
		Files.write(wav.toPath(), SPOKEN_NAME);
		user("jdoe", "1001", "John", "Doe");
		cue("/sw/local/users/jdoe", "Name", "spokenName", wav.getPath());
		user("asmith", "1002", "Anna", "Smith");
		user("kblack", "1005", "Kim", "Black");

		// Opens and closes a server on port 0 to learn a free port for the SMTP server.
		try (ServerSocket s = new ServerSocket(0)) {
			smtpPort = s.getLocalPort();
		}
		mail = Files.createTempDirectory("mail").toFile();
		Properties p = new Properties();
		p.setProperty("http.port", "0");
		p.setProperty("smtp.port", String.valueOf(smtpPort));
		p.setProperty("mail", mail.getPath());
		gateway = new Gateway(p);
		gateway.start();

		SysdbNodeUmg umg = new SysdbNodeUmg(true);
		umg.setUmgID("100");
		umg.setStdIP("127.0.0.1");
		umg.setVpimIP("127.0.0.1");
		umg.setVpimPort(smtpPort);
		umg.writeToSysdb();
		umg = new SysdbNodeUmg(false);
		umg.setUmgID("200");
		umg.setStdIP("127.0.0.2");
		umg.writeToSysdb();
		// Registration on and the primary marked registered now, so the service sends to it.
		SysdbNodeRegister.setDoRegister(true);
		SysdbNodeRegister.setPrimaryRegistrationStatus(System.currentTimeMillis());

		service = new DirService();
		service.start();
		// Gives the service time for its first reload, which test a checks.
		Thread.sleep(1000);
	}

	@AfterClass
	public static void stop() {
		service.destroy();
		gateway.stop();
	}

	@Test
	public void a_reloadKeepsTheTableInStepWithTheMailboxOwners() throws Exception {
		// The row for gone is removed and a lloc row appears, and every row has type 255 until an
		// exchange sends it.
		assertEquals("[asmith:1002:255, jdoe:1001:255, kblack:1005:255, lloc:lloc:255]", table());
	}

	@Test
	public void b_fullExchange() throws Exception {
		// Trigger 2 asks for a full exchange.
		exchange(2);
		String m = message(1);
		assertTrue(m.contains("From: directory@cue.example.com"));
		assertTrue(m.contains("To: directory@127.0.0.1"));
		assertTrue(m.contains("Subject: CUE FDD"));
		assertTrue(m.contains("Content-Type: multipart/Voice-Message"));
		assertTrue(m.contains("X-AVT-MESSAGE-TYPE:Full-Directory-Data\r\nX-AVT-LOCATION-ID:500\r\n"));
		assertTrue(m.contains("X-AVT-DIRECTORY-UPDATE:Add-New-Endpoint\r\nX-AVT-LOCATION-ID:500\r\n"));
		assertTrue(m.contains("X-AVT-LOC-DOMAIN:cue.example.com\r\nX-AVT-LOC-TYPE:1\r\nX-AVT-LOC-PRIMARY-ID:100\r\nX-AVT-LOC-SECONDARY-ID:200\r\nX-AVT-LOC-PREFIX:555\r\n"));
		assertTrue(m.contains("FN:Smith,Anna\r\nUID:1002\r\n"));
		assertTrue(m.contains("X-AVT-DIRECTORY-COUNT:4\r\n"));
		int sound = m.indexOf("FN:Doe,John\r\nSOUND;ENCODING=BASE64;TYPE=x-wav;VALUE=CID:");
		assertTrue(sound > 0);
		// The CID runs from after "CID:" to the end of the SOUND line. Starting the end search 40
		// characters past the FN line skips that line's own line break.
		String cid = m.substring(m.indexOf("CID:", sound) + 4, m.indexOf("\r\n", sound + 40));
		assertTrue(m.contains("Content-ID: " + cid));
		assertTrue(m.contains(java.util.Base64.getEncoder().encodeToString(SPOKEN_NAME)));
		assertFalse(m.contains("1999"));

		// Four entries, the three users and lloc, are sent, so last_ccn, the value for 1 and the
		// self number all read 4. Sent rows drop to type 0.
		assertEquals(4, lastCcn());
		assertEquals(4, SysdbNodeDirectory.getUmgLastCCN(1));
		assertEquals(4, Utils.getSelfCN());
		assertEquals("[asmith:1002:0, jdoe:1001:0, kblack:1005:0, lloc:lloc:0]", table());
	}

	@Test
	public void c_updateExchangeSendsTheChangesOnce() throws Exception {
		// Each change is made in the user's sysdb node and then announced under /sw/apps/gateway
		// as a mailbox or user event; the moved extension is announced as 1012@asmith.
		user("bwhite", "1003", "Bea", "White");
		cue("/sw/apps/gateway", "mailbox", "0", "bwhite");
		cue("/sw/local/users/jdoe", "Name", "surName", "Dough");
		cue("/sw/apps/gateway", "user", "0", "jdoe");
		cue("/sw/local/users/asmith", "TelephoneNumbers", "primaryExtension", "1012");
		cue("/sw/apps/gateway", "user", "1", "1012@asmith");
		cue("/sw/apps/gateway", "mailbox", "1", "kblack");

		exchange(1);
		String m = message(2);
		assertTrue(m.contains("Subject: CUE UDD"));
		assertTrue(m.contains("X-AVT-MESSAGE-TYPE:Update-Directory-Data"));
		assertTrue(m.contains("FN:White,Bea\r\nUID:1003\r\n"));
		assertTrue(m.contains("FN:Dough,John\r\nUID:1001\r\nX-AVT-CN:"));
		assertTrue(m.contains("X-AVT-DIRECTORY-UPDATE:Change-Text-Name"));
		assertTrue(m.contains("FN:Smith,Anna\r\nUID:1012\r\n"));
		assertTrue(m.contains("UID:1002\r\nX-AVT-CN:"));
		assertTrue(m.contains("UID:1005\r\nX-AVT-CN:"));
		// The moved extension appears as a subscriber under 1012 and an entry under 1002. Exactly
		// two adds and two deletes are expected.
		assertEquals(2, m.split("Add-New-Subscriber").length - 1);
		assertEquals(2, m.split("Delete-Mailbox").length - 1);
		assertFalse(m.contains("Add-New-Endpoint"));
		// The five entries sent here raise last_ccn from 4 to 9.
		assertEquals(9, lastCcn());

		// With nothing pending, a second update sends no third message and leaves 9.
		exchange(1);
		Thread.sleep(500);
		assertFalse(new File(mail, "0003.eml").exists());
		assertEquals(9, lastCcn());
	}

	@Test
	public void d_changesDuringAFailedExchangeAreAppliedAfterIt() throws Exception {
		// This server accepts but never answers, so the full exchange started below waits until
		// the socket closes and then fails.
		try (ServerSocket silent = new ServerSocket(0)) {
			silent.setSoTimeout(10000);
			SysdbNodeUmg umg = new SysdbNodeUmg(true);
			umg.readFromSysdb();
			umg.setVpimPort(silent.getLocalPort());
			umg.writeToSysdb();
			SysdbNodeDirectory.setTriggerXdd(2);
			try (Socket s = silent.accept()) {
				// A change made while the exchange is stuck must not reach the table yet.
				user("cgreen", "1004", "Cy", "Green");
				cue("/sw/apps/gateway", "mailbox", "0", "cgreen");
				assertFalse(table().contains("cgreen"));
			}
		}
		// After the failure the held change is applied as type 255, the primary status becomes -2,
		// last_ccn stays 9 and no mail is added.
		for (int i = 0; i < 100 && SysdbNodeDirectory.getTriggerXdd() != 0; i++)
			Thread.sleep(100);
		assertTrue(table().contains("cgreen:1004:255"));
		assertEquals(-2L, SysdbNodeRegister.getPrimaryRegistrationStatus());
		assertEquals(9, lastCcn());
		assertEquals(2, mail.list().length);
	}

	@Test
	public void e_aDirectoryTooLargeForOneMessageGoesInSeveralEachWithItsOwnHeader() throws Exception {
		SysdbNodeUmg umg = new SysdbNodeUmg(true);
		umg.readFromSysdb();
		umg.setVpimPort(smtpPort);
		umg.writeToSysdb();
		// Points the primary back at the SMTP server and marks it registered again after test d.
		SysdbNodeRegister.setPrimaryRegistrationStatus(System.currentTimeMillis());
		File wav = File.createTempFile("long", ".wav");
		// Two 400 KiB spoken names make the full directory too large for one message.
		Files.write(wav.toPath(), new byte[400 * 1024]);
		cue("/sw/local/users/jdoe", "Name", "spokenName", wav.getPath());
		cue("/sw/local/users/asmith", "Name", "spokenName", wav.getPath());

		exchange(2);
		// The first two files came from tests b and c.
		int sent = mail.list().length - 2;
		assertTrue(sent >= 2);
		TreeSet<String> guids = new TreeSet<>();
		String m = null;
		for (int n = 3; n < 3 + sent; n++) {
			m = message(n);
			assertTrue(m.contains("Subject: CUE FDD"));
			// Every part repeats the message header entry with change number 1 and carries its own
			// GUID, so the set size must equal the number of parts.
			assertTrue(m.contains("X-AVT-CN:1\r\nX-AVT-DIRECTORY-UPDATE:Message-Header\r\n"));
			guids.add(m.substring(m.indexOf("X-AVT-GUID:"), m.indexOf("\r\n", m.indexOf("X-AVT-GUID:"))));
		}
		assertEquals(sent, guids.size());
		// The last part's count equals the number of Add-New entries in that part only.
		assertTrue(m.contains("X-AVT-DIRECTORY-COUNT:" + (m.split("X-AVT-DIRECTORY-UPDATE:Add-New").length - 1) + "\r\n"));
	}

	@Test
	public void f_destroyEndsTheMonitorAtOnce() throws Exception {
		// Taken before destroy; the thread must end within 5 seconds.
		ChangeMonitor monitor = DirService.monitor;
		service.destroy();
		monitor.join(5000);
		assertFalse(monitor.isAlive());
	}
}
