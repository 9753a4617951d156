/*
 * Covers the Utils database and string helpers against the real database. One test traces change
 * numbers through updateCNinDB, and one counts the server's connections around failing queries.
 * The rest pin down status strings, IPv4 checking, and URL and HTML escaping.
 */
package com.cisco.umg.common;

import static org.junit.Assert.*;

import org.junit.Test;

public class UtilsTest {

	private static long lastCcn(int idx) throws Exception {
		return number("select last_ccn from umg_gateway where idx = " + idx);
	}

	/**
	 * Reads the number in the first row and closes the result in finally, so its database is freed
	 * even when the assertion fails.
	 */
	private static long number(String sql) throws Exception {
		QueryResultSet rs = Utils.queryAesopDB(sql);
		try {
			assertTrue(rs.next());
			return rs.getResultSet().getLong(1);
		} finally {
			rs.close();
		}
	}

	@Test
	public void updateCNinDBNeverMovesTheChangeNumberBack() throws Exception {
		Utils.updateAesopDB("delete from umg_gateway");
		Utils.updateAesopDB("insert into umg_gateway (idx, last_ccn) values (0, 0), (1, 0)");
		// setval is run as a query and closed at once, setting the sequence to 10.
		Utils.queryAesopDB("select setval('cue_cn_seq', 10)").close();

		// 5 is below the current 10, so the self change number stays 10 and row 0 keeps 0.
		Utils.updateCNinDB(17, 5, false);
		assertEquals(10, Utils.getSelfCN());
		assertEquals(0, lastCcn(0));

		// 12 moves the number forward; with 1 as the first argument only row 0 is updated.
		Utils.updateCNinDB(1, 12, false);
		assertEquals(12, Utils.getSelfCN());
		assertEquals(12, lastCcn(0));
		assertEquals(0, lastCcn(1));

		// With true the 3 is added, 12 + 3 = 15, and written to both rows.
		Utils.updateCNinDB(17, 3, true);
		assertEquals(15, Utils.getSelfCN());
		assertEquals(15, lastCcn(0));
		assertEquals(15, lastCcn(1));
	}

	@Test
	public void aFailedQueryFreesItsConnection() throws Exception {
		// Counts this user's server connections; three queries that fail and return null must
		// leave the count unchanged.
		String connections = "select count(*) from pg_stat_activity where usename = current_user";
		long before = number(connections);
		for (int i = 0; i < 3; i++)
			assertNull(Utils.queryAesopDB("select no_such_column from umg_gateway"));
		assertEquals(before, number(connections));
	}

	@Test
	public void regStatusStrings() {
		assertEquals("Registered", Constants.getRegStatusString(1));
		assertEquals("Not Registered", Constants.getRegStatusString(0));
		assertEquals("Not Registered (authentication failed)", Constants.getRegStatusString(-3));
		assertEquals("Not Registered (invalid configuration)", Constants.getRegStatusString(-31));
		assertEquals("Not Registered (manually de-registered)", Constants.getRegStatusString(-21));
		assertEquals("Unknown", Constants.getRegStatusString(-99));
	}

	@Test
	public void isIPv4() {
		assertTrue(Utils.isIPv4("127.0.0.1"));
		assertFalse(Utils.isIPv4("256.1.1.1"));
		assertFalse(Utils.isIPv4("1.2.3"));
		assertFalse(Utils.isIPv4("1..2.3"));
		assertFalse(Utils.isIPv4("a.b.c.d"));
		assertFalse(Utils.isIPv4(null));
	}

	@Test
	public void encodings() {
		// Escapes use lowercase hex, and null gives an empty string.
		assertEquals("a%20b%26c%3dd%40e", Utils.encodeURLStr("a b&c=d@e"));
		assertEquals("", Utils.encodeURLStr(null));
		assertEquals("a%0ab", Utils.encodeURLStr("a\nb"));
		// The non-ASCII é becomes the decimal reference &#233; and a newline becomes &#10;.
		assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;&apos;&#233;&#10;", Utils.encodeXmlToHtml("<a href=\"x\">&'\u00e9\n"));
	}
}
