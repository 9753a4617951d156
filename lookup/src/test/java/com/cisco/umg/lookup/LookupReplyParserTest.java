/*
 * Checks that the lookup reply parser turns a reply document into location objects, user entries
 * and a flag for more results. It also checks that the parser rejects broken input with a
 * SAXException. Each case builds a fresh parser through the helper, feeds it an XML string and
 * reads the results back through the getters.
 */
package com.cisco.umg.lookup;

import static org.junit.Assert.*;

import com.cisco.aesop.entity.location.AesopRemoteLocation;

import java.io.StringReader;
import java.util.LinkedList;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LookupReplyParserTest {

	/**
	 * Wraps the text in an InputSource so the parser reads it as a character stream; any parse
	 * failure propagates to the test.
	 */
	private static LookupReplyParser parse(String xml) throws Exception {
		LookupReplyParser parser = new LookupReplyParser();
		parser.parse(new InputSource(new StringReader(xml)));
		return parser;
	}

	@Test
	public void parsesLocationsUsersSpokenNamesAndMore() throws Exception {
		LookupReplyParser parser = parse("<lookup><locations>"
				+ "<location id=\"600\" domain=\"sj.example.com\" prefix=\"408\" broadcast-id=\"8600\" hostname=\"cue-sj\">"
				+ "<spoken-name>AQID</spoken-name></location></locations>"
				+ "<users><user location-id=\"600\" extension=\"1234\" firstname=\"Bob\" lastname=\"Jones\"/>"
				+ "<user location-id=\"700\" extension=\"2001\" firstname=\"Carol\" lastname=\"White\"><spoken-name>BAU=</spoken-name></user>"
				+ "</users><directory more=\"true\"/></lookup>");
		LinkedList locations = parser.getLocations();
		assertEquals(1, locations.size());
		AesopRemoteLocation loc = (AesopRemoteLocation) locations.get(0);
		assertEquals("600", loc.getId());
		assertEquals("408", loc.getPhonePrefix());
		assertEquals("8600", loc.getVpimBroadcastId());
		// The spoken-name element text becomes raw bytes on the location, here the three bytes 1,
		// 2 and 3.
		assertArrayEquals(new byte[] {1, 2, 3}, loc.getSpokenName());
		LinkedList users = parser.getUsers();
		assertEquals(2, users.size());
		assertTrue(users.get(0).toString().contains("primaryExtension=1234"));
		assertTrue(users.get(0).toString().contains("surName=Jones"));
		// The user entries are checked only through their toString text; the second user's
		// spoken-name element shows there as a length of 2 bytes.
		assertTrue(users.get(1).toString().contains("spokenName=2 bytes"));
		assertTrue(parser.hasMore());

		// Empty locations and users elements, with no directory element, give an empty list and
		// hasMore false.
		parser = parse("<lookup><locations/><users/></lookup>");
		assertTrue(parser.getLocations().isEmpty());
		assertFalse(parser.hasMore());
	}

	@Test(expected = SAXException.class)
	public void failsOnMalformedXml() throws Exception {
		parse("<lookup><users><user location-id=\"600\"></lookup>");
	}

	@Test(expected = SAXException.class)
	public void failsOnAUserWithoutExtension() throws Exception {
		// A well-formed user without an extension attribute must also fail the parse rather than
		// yield an entry.
		parse("<lookup><users><user location-id=\"600\"/></users></lookup>");
	}
}
