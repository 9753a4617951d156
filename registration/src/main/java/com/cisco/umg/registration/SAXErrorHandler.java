/*
 * Ignores parser warnings but rethrows recoverable and fatal errors, so any such error ends the
 * parse with that exception.
 */
package com.cisco.umg.registration;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Makes the parse of a malformed reply fail
 */
public class SAXErrorHandler implements ErrorHandler
{
	public void warning(SAXParseException ex)
	{
	}

	public void error(SAXParseException ex) throws SAXException
	{
		throw ex;
	}

	public void fatalError(SAXParseException ex) throws SAXException
	{
		throw ex;
	}
}
