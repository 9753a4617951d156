package com.cisco.umg.common;

import java.io.InputStream;

/**
 * Holds the reply stream, response code and response message of an HTTP request
 */
public class HttpResponse
{
	/**! The InputStream to the reply. null if error occurs...*/
	public InputStream replyStream		= null;
	/**! The HTTP response code (eg. 200, 404...)*/
	public int responseCode				= -1;
	/**! The HTTP response message (eg. OK, URL not found...)*/
	public String responseMessage		= null;

	/**
	 * Initialize this structure with the given values
	 * @param replyStream @see replyStream
	 * @param responseCode @see responseCode
	 * @param responseMessage @see responseMessage
	 */
	public HttpResponse( InputStream replyStream, int responseCode, String responseMessage )
	{
		// All three values are stored as given, so the field defaults (null, -1, null) never
		// remain after this constructor runs.
		this.replyStream = replyStream;
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}
}
