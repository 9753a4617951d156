package com.cisco.umg.common;

import java.util.LinkedList;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.SendFailedException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * This class can be used to send general purpose multi-part messages.
 */
public class MultipartMessage
{
	private static final int DEFAULT_BUFFER_INIT_SIZE = 131072; //in chars

	private StringBuffer body						= null; //holds the body of the message
	private LinkedList attachments					= null; //on send, takes items out until the list is empty
	protected String contentType					= null;

	/**
	 * Like MultipartMessage( DEFAULT_BUFFER_INIT_SIZE )
	 */
	public MultipartMessage()
	{
	this( DEFAULT_BUFFER_INIT_SIZE );
	}

	/**
	 * Creates a new MultipartMessage instance
	 * @param messageInitBufferSize the initial buffer size in chars for the
	 * body of this MimeMessage. If less than 0, the StringBuffer's default
	 * initial size is used.
	 */
	public MultipartMessage( int messageInitBufferSize )
	{
	// Zero is accepted as an initial capacity; only negative sizes fall back to the StringBuffer
	// default.
	if( messageInitBufferSize < 0 )
		body = new StringBuffer();
	else
		body = new StringBuffer( messageInitBufferSize );

	attachments = new LinkedList();
	}

	/**
	 * Appends the given string to the current body of this message
	 * @param string the String to append to the message body. null is handled
	 * like an empty String.
	 * @return true if string != null && string.length() > 0. False otherwise.
	 */
	public boolean appendToMessageBody( String string )
	{
	boolean res = false;

	// Empty strings are not appended and report false, as null does.
	if( string != null && string.length() > 0 )
		{
		body.append( string );
		res = true;
		}

	return( res );
	}

	/**
	 * Adds the given BodyPart, String or other object (sent as its text) to
	 * this message as an attachment.
	 * @param attachment the JavaMail BodyPart, String or other object
	 * to attach to this MultipartMessage instance
	 * @return true if attachment != null. false otherwise
	 */
	public boolean addAttachment( Object attachment )
	{
	boolean res = false;
	
	if( attachment != null )
		{
		attachments.add( attachment );
		res = true;
		}

	return( res );
	}
	
	/**
	 * Returns the number of attachments not yet sent
	 * @return the number of prepared attachments
	 */
	public int getAttachmentCount(){ return( attachments.size() ); }
	
	/**
	 * @return a new MimeBodyPart instance. This method can be overwritten to
	 * return a customized MimeBodyPart.
	 */
	protected MimeBodyPart getMessageMainBody(){ return( new MimeBodyPart() ); }
	
	/**
	 * @return a new MimeMultipart instance. This method can be overwritten to
	 * return a customized MimeMultipart.
	 */
	protected MimeMultipart getMultipart(){ return( new MimeMultipart() ); }
	
	/**
	 * Sends the message body and all pending attachments over SMTP
	 * @return true if the message was sent, false if there was nothing to send
	 * or another failure occurred
	 * @throws SendFailedException if the SMTP server is null or empty, or if
	 * sending failed
	 */
	public boolean send( String smtpServer, int smtpPort, String senderName, String senderAddress,
						 String subject, int timeout,
						 String recipients[] )
		throws SendFailedException
	{
	boolean valueReturned = false;
	MimeMultipart mp = null;

	// Checked outside the try block, so this exception reaches the caller and the body and
	// attachments stay untouched.
	if( smtpServer == null || smtpServer.length() == 0 )
		throw( new SendFailedException( "SMTP server cannot be null" ) );
	
	try
		{
		// An empty body adds no text part; the message then holds only attachments.
		if( body.length() > 0 ) //the message body has text
			{
			mp = getMultipart();

			//first part (default) is the message body
			MimeBodyPart mbp = getMessageMainBody();

			if( contentType == null )
				mbp.setText( body.toString() );
			else
				{
				// With a contentType set, the body is encoded as bytes in the platform default
				// charset.
				ByteArrayDataSource source = new ByteArrayDataSource( "VCards", body.toString().getBytes() );
				source.setContentType( contentType );
				DataHandler dh = new DataHandler( source );
				mbp.setDataHandler( dh );
				}

			mp.addBodyPart( mbp );

			// The body is cleared once it is placed in the multipart, before sending; a failed
			// send does not restore it.
			body.setLength( 0 );
			}

		if( attachments.size() > 0 ) //there are attachments for this mail
			{
			MimeBodyPart mbp;

			if( mp == null )
				mp = getMultipart();

			while( attachments.size() > 0 )
				{
				// Attachments are used up as they are added, so the list is empty after any send
				// attempt that gets here, even if sending fails.
				Object anAttachment = attachments.remove( 0 );

				if( anAttachment instanceof BodyPart )
					mp.addBodyPart( (BodyPart) anAttachment );
				else
					{
					mbp = new MimeBodyPart();

					if( anAttachment instanceof String )
						mbp.setText( (String) anAttachment );
					else
						mbp.setText( anAttachment.toString());

					mp.addBodyPart( mbp );
					}
				}
			}
		
		//if mp is still null and we're here, then all content is gone
		if( mp == null )
			{
			//application error
			return( false );
			}
		
		// Reached only with a multipart holding at least one part.
		Utils.sendSMTPMessage(
			smtpServer, smtpPort, senderName, senderAddress,
			subject, mp, timeout, recipients
			);
		valueReturned = true;
		}

	catch( SendFailedException sfe )
		{
		// SendFailedException goes to the caller; every other Throwable is logged below and turns
		// into a false return.
		throw( sfe );
		}

	//log all other failures here; they are probably
	//an application/programming error
	catch( Throwable e )
		{
		Debug.reportError( this, "send(" + smtpServer + ',' + senderName + ',' + senderAddress + ',' + subject+ ',' + timeout + ')', e );
		valueReturned = false;
		}

	return( valueReturned );
	}
}
