package com.cisco.umg.registration;

import com.cisco.umg.common.Constants;
import com.cisco.umg.common.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The registration reply XML parser
 * There are 3 attributes for this reply,
 * 	expiration
 *  guid
 *  default-route
 * 
 */
public class RegReplyParser extends DefaultHandler
{
	private SAXParser saxParser;
	private boolean parseCompleted = false;
	private SAXErrorHandler errHandler;
	/**
	 * 0 until a registerReply element is parsed, and -1 when its expiration is missing or not a
	 * whole number.
	 */
	private long expirationMin = 0;
	private String guid = null;
	private boolean defaultRoute = false;

	/**
	 * Constructor
	 */
	public RegReplyParser()
	{
		// Handlers are set before the features, so a parser that rejects a feature still reports
		// to this object. Any exception here is only printed.
		try
		{
			errHandler = new SAXErrorHandler();
			saxParser = new SAXParser();
			saxParser.setContentHandler(this);
			saxParser.setErrorHandler(errHandler);
			// never resolve external entities or DTDs from the reply
			saxParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Reset the parser
	 */
	public synchronized void reset()
	{
		saxParser.reset();
		parseCompleted = false;
	}
	/**
	 * Return the expiration value in minutes
	 * @return expiration value in minutes, -1 if the expiration attribute could not be parsed
	 */
	public long getRegExpirationMin() 
	{
		return expirationMin;
	}
	/**
	 * Return the expiration value in milliseconds
	 * @return expiration value in milliseconds, negative if the expiration attribute could not be parsed
	 */
	public long getRegExpirationMS() 
	{
		// For example, 30 minutes gives 30 * min2msFactor. An unparsable expiration (-1) gives a
		// negative result.
		return expirationMin*Constants.min2msFactor;
	}
	/**
	 * Return the flag to indicate if UMG want to be a default route
	 * @return true means UMG wants to be a default route. Application has to decide if to honor the request or not. 
	 */
	public boolean getDefaultRouteFlag() 
	{
		return defaultRoute;
	}
	/**
	 * Return the RegGUID (GUID for this registration transaction)
	 * @return the RegGUID
	 */
	public String getRegGUID() 
	{
		return guid;
	}
	/**
	 * Parse the XML from the given InputSource
	 * @param source the input stream containing the registration XML
	 * @return true if parse was OK; false if there were errors during parsing
	 */
	public synchronized boolean parse(InputSource source)
	{
		try
		{
			// Values from an earlier document are not cleared, so a reply without registerReply
			// keeps the previous expiration, guid and flag.
			saxParser.reset();
			saxParser.parse(source);
			parseCompleted = true;
		}
		catch (Exception ex)
		{
			parseCompleted = false;
			// Any failure, including I/O, is printed and returned as false.
			ex.printStackTrace();
		}
		return parseCompleted;
	}
	/**
	 * Parse the given XML string
	 * @param reg the string containing the registration XML
	 * @return true if parse was OK; false if there were errors during parsing
	 */
	public synchronized boolean parse(String reg)
	{
		try
		{
			// A null reg throws here and returns false.
			InputSource inSrc = new InputSource(new StringReader(reg));
			parse(inSrc);
		}
		catch (Exception ex)
		{
			parseCompleted = false;
			ex.printStackTrace();
		}
		return parseCompleted;
	}
	/**
	 * The call back routine for document begining
	 */
	public void startDocument() 
	{
	}
	/**
	 * The call back routine for document end
	 */
	public void endDocument() 
	{
	}
	/**
	 * A couple of handlers we don't care
	 */
	public void characters(char[] cbuf, int start, int len) 
	{
	}
	/**
	 * The call back routine for element begin, parse the registerReply tag
	 */
	public void startElement(String uri, String local, String rawName, Attributes attrs) throws SAXException
	{
		// Matched on the trimmed local name, ignoring case. Other elements are ignored, and a
		// later registerReply overwrites an earlier one.
		if("registerReply".compareToIgnoreCase(Utils.trimString(local)) == 0)
		{
			String att = attrs.getValue("expiration");
			try
			{
				expirationMin = Long.parseLong(att);
			}
			catch(Exception ex)
			{
				expirationMin = -1;
			}
			guid = attrs.getValue("guid");
			att = attrs.getValue("default-route");
			try
			{
				// yes or true in any case sets the flag. A missing attribute throws on the null
				// comparison and falls back to false.
				if("yes".compareToIgnoreCase(att) == 0 ||
				   "true".compareToIgnoreCase(att) == 0)
				{
					defaultRoute = true;
				}
				else
				{
					defaultRoute = false;
				}
			}
			catch(Exception ex)
			{
				defaultRoute = false;
			}
		}
	}
	/**
	 * The call back routine for the element end
	 */
	public void endElement(String uri, String local, String raw)
	{
	}
	/**
	 * The main for testing
	 * @param args[0] test XML file path/name. Should have at least one parameter
	 */
	public static void main(String[] args) 
	{
		// Exits with -1 when no argument is given or the file cannot be opened. A parse failure
		// still exits 0.
		if(args.length == 0)
		{
			System.out.println("One registration XML file is required");
			System.exit(-1); 
		}
		File f = new File(args[0]);
		FileInputStream fs = null;
		try
		{
			fs = new FileInputStream(f);
			RegReplyParser parser = new RegReplyParser();
			boolean b = parser.parse(new InputSource(fs));
			if(b == false)
			{
				System.out.println("Errors during XML parsing");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			System.exit(-1); 
		}
		finally
		{
			try
			{
				fs.close();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		System.exit(0); 
	}
}
