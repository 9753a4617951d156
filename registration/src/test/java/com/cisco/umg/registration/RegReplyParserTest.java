/*
 * Checks that the registration reply parser reads the expiration, GUID and default-route
 * attributes, and returns false on broken XML.
 */
package com.cisco.umg.registration;

import static org.junit.Assert.*;

import org.junit.Test;

public class RegReplyParserTest {

	@Test
	public void parsesTheReplyAndFailsOnMalformedXml() {
		RegReplyParser parser = new RegReplyParser();
		assertTrue(parser.parse("<?xml version=\"1.0\"?><registerReply expiration=\"30\" guid=\"G-1\" default-route=\"true\"/>"));
		assertEquals(30, parser.getRegExpirationMin());
		// The expiration is in minutes: 30 × 60 × 1000 gives 1800000 ms.
		assertEquals(1800000L, parser.getRegExpirationMS());
		assertEquals("G-1", parser.getRegGUID());
		assertTrue(parser.getDefaultRouteFlag());

		assertTrue(parser.parse("<registerReply expiration=\"soon\" guid=\"G-2\" default-route=\"no\"/>"));
		// A non-numeric expiration reads as -1, and the default-route value no reads as false.
		assertEquals(-1, parser.getRegExpirationMin());
		assertFalse(parser.getDefaultRouteFlag());

		assertFalse(parser.parse("<registerReply expiration=\"30\""));
	}
}
