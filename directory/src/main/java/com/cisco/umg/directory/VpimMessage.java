/*
 * Builds a multipart voice message of vCards that reports directory changes, either as an
 * incremental update or as a full load, and sends it over SMTP to the node that SysdbNodeRegister
 * reports as active. Callers feed records through addUserVCard. The first record also writes a
 * header vCard, and each user vCard may be followed by a base64 spoken-name audio attachment whose
 * content ID the vCard's SOUND line names. send(force) can append a closing place-holder vCard,
 * transmits only when the rough size is positive, then resets the per-message state. The original
 * change number and the cached location, server, port and addresses survive across messages.
 */
package com.cisco.umg.directory;

import com.cisco.aesop.entity.location.AesopRemoteLocation;
import com.cisco.umg.common.ByteArrayDataSource;
import com.cisco.umg.common.Constants;
import com.cisco.umg.common.Debug;
import com.cisco.umg.common.MultipartMessage;
import com.cisco.umg.common.SysdbNodeRegister;
import com.cisco.umg.common.SysdbNodeUmg;
import com.cisco.umg.common.Utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.activation.DataHandler;
import javax.mail.SendFailedException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

public class VpimMessage extends MultipartMessage
{
	public static final int		msgUDD = 0;				// update only changed mailboxes/locations
	public static final int		msgFDD = 1;				// full load of all mailboxes/locations

	/**
	 * Wrap point for cnOrigLast in getNextOrigCN.
	 */
	private static final long	maxSignedLong = Long.MAX_VALUE;
	private static final float	base64EncodedSizeRatio	= 1.4f;	// ratio of encoded vs. unencoded data

	/**
	 * Created on first use by getDateString.
	 */
	private SimpleDateFormat	sdf = null;

	/**
	 * Always msgUDD or msgFDD, because the constructor maps any other value to msgUDD.
	 */
	private int		msgType;
	/**
	 * Last original change number handed out. emptyMessage does not reset it, so numbering
	 * continues from one message to the next.
	 */
	private long	cnOrigLast;

    /**
     * Stays true until a header vCard has been appended to the current message.
     */
    private boolean emptyMsg = true;
    /**
     * Rough byte count of the current message: the length of each vCard string plus 1.4 times each
     * audio length. send transmits only when it is positive.
     */
    private int size = 0;
    /**
     * The header vCard and the first user vCard both carry this value. It grows only after a user
     * vCard is appended, so it minus one is the count of user vCards.
     */
    private int vcardIndex = 1;

    /**
     * guid and dateStr are per-message values that emptyMessage clears.
     */
    private String guid = null;
    private String dateStr = null;
    /**
     * Location fields are filled together by getLocalLocationInfo and cleared together when it
     * fails.
     */
    private String location = null;
    private String domain = null;
    private String prefix = null;
    private String broadcast = null;
    private String hostname = null;
    /**
     * The server, port, from and to values are cached for the object's lifetime once a lookup
     * succeeds.
     */
    private String smtpServer = null;
    private int smtpPort = 0;
    private String from = null;
    private String to = null;
    /**
     * Node number from the last getActiveUmg lookup. send uses it to mark that node offline after
     * a failure.
     */
    private int umg = 0;

	public VpimMessage(int vpimType,long origCN)
	{
		switch(vpimType)
		{
		case msgUDD:
		case msgFDD:
			msgType = vpimType;
			break;
		default:
			msgType = msgUDD;
			break;
		}

		// A non-positive start is stored as 0, so the first getNextOrigCN returns 1.
		if(origCN > 0)
		{
			cnOrigLast = origCN;
		}
		else
		{
			cnOrigLast = 0;
		}
	}

	public long getNextOrigCN()
	{
		// Wraps to 1 rather than overflowing to a negative value. For example, 5 becomes 6, and
		// Long.MAX_VALUE becomes 1.
		if(cnOrigLast == maxSignedLong)
		{
			cnOrigLast = 1;
		}
		else
		{
			cnOrigLast++;
		}

		return cnOrigLast;
	}

	public long getLastOrigCN()
	{
		return cnOrigLast;
	}

	private String getDateString()
	{
		if(sdf == null)
		{
			Calendar cal = Calendar.getInstance();
			sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z z");
			sdf.setCalendar(cal);
		}

		// Formatted once per message, so every vCard in one message shares the same X-AVT-TIME. It
		// carries a numeric offset and a zone name.
		if(dateStr == null)
		{
			dateStr = sdf.format(new Date());
		}

		return dateStr;
	}

	private boolean getLocalLocationInfo()
	{
		// Cached after the first success, so later calls skip the lookup.
		if(location != null)
		{
			return true;
		}

		try
		{
			AesopRemoteLocation loc = DirRecord.getLocalLocation();
			if(loc != null)
			{
				location = loc.getId();
				domain = loc.getDomain();
				// Without a non-empty domain the from address cannot be built, so the lookup
				// fails.
				if(domain != null && domain.length() > 0)
				{
					prefix = loc.getPhonePrefix();
					broadcast = loc.getVpimBroadcastId();
					InetAddress myHostIP = InetAddress.getLocalHost();
					// Only an IPv4 local address is accepted. Its text form becomes
					// X-AVT-LOC-HOSTNAME.
					if(myHostIP instanceof Inet4Address)
					{
						hostname = myHostIP.getHostAddress();
						return true;
					}
					else
					{
						Debug.log(Thread.currentThread().getClass(),1,"VpimMessage.getLocalLocationInfo() -- cannot get valid hostname");
					}
				}
				else
				{
					Debug.log(Thread.currentThread().getClass(),1,"VpimMessage.getLocalLocationInfo() -- cannot get valid domain");
				}
			}
			else
			{
				Debug.log(Thread.currentThread().getClass(),1,"VpimMessage.getLocalLocationInfo() -- cannot find valid local location");
			}
		}
		catch(Exception ee)
		{
			Debug.reportError(Thread.currentThread().getClass(),"VpimMessage.getLocalLocationInfo()",ee);
		}

		// All five fields are cleared on any failure, leaving location null so the next call tries
		// again.
		domain = null;
		location = null;
		prefix = null;
		broadcast = null;
		hostname = null;

		return false;
	}

    private String getSmtpServer()
    {
        if(smtpServer == null)
        {
            // find active umg
            umg = SysdbNodeRegister.getActiveUmg();
            // Only a primary or secondary node is used. An empty IP counts as none and is not
            // cached, so a later call looks it up again.
            if(umg == Constants.umgPrimary ||
               umg == Constants.umgSecondary)
            {
                smtpServer = SysdbNodeRegister.getUmgVpimIP(umg);
                if(smtpServer != null && smtpServer.length() > 0)
                {
                    return smtpServer;
                }
                smtpServer = null;
            }

            Debug.log(Thread.currentThread().getClass(),2,"cannot get active UMG, smtpServer=null");
        }

        return smtpServer;
    }

    private int getPort()
    {
        // Zero means not looked up yet. The default port is returned without being cached, so a
        // failed lookup is retried on the next call.
        if(0 == smtpPort)
        {

            // find active umg
            umg = SysdbNodeRegister.getActiveUmg();
            if(umg == Constants.umgPrimary ||
               umg == Constants.umgSecondary)
            {
                smtpPort = SysdbNodeRegister.getUmgVpimPort(umg);
            }

            if(0 == smtpPort)
            {
                Debug.log(Thread.currentThread().getClass(),2,"cannot get active UMG, smtpPort=0");
                return Constants.defaultVpimPort;
            }
        }

        return smtpPort;
    }

    private String getFrom()
    {
        if(from == null)
        {
            // When the location lookup fails, from stays null and the next call retries.
            if(!getLocalLocationInfo())
            {
                Debug.log(Thread.currentThread().getClass(),2,"getDomain() failed, from=null");
                from = null;
            }
            else
            {
                from = "directory@" + domain;
            }
        }

        return from;
    }

    private String getTo()
    {
        if(to == null)
        {
            // The recipient's domain part is the SMTP server's IP text, as set by getSmtpServer.
            getSmtpServer();
            if(smtpServer != null && smtpServer.length() > 0)
            {
                to = "directory@" + smtpServer;
            }
            else
            {
                Debug.log(Thread.currentThread().getClass(),2,"cannot get active UMG, to=null");
            }
        }

        return to;
    }

    private String getGUID()
    {
        if(guid == null)
        {
            // Five groups requested with lengths 8, 4, 4, 4 and 12, joined by hyphens. The value
            // is reused for every vCard's X-AVT-GUID and for the Message-ID header until
            // emptyMessage clears it.
            guid = Utils.getNextUniqueID((short)8)  + '-' +    // 8
                   Utils.getNextUniqueID((short)4)  + '-' +    // 13
                   Utils.getNextUniqueID((short)4)  + '-' +    // 18
                   Utils.getNextUniqueID((short)4)  + '-' +    // 23
                   Utils.getNextUniqueID((short)12);           // 36
        }
        return guid;
    }

	protected MimeMultipart getMultipart()
	{
	    // The Voice-Message subtype matches the Content-Type header that send adds.
	    return new MimeMultipart("Voice-Message");
	}

	protected MimeBodyPart getMessageMainBody()
	{
		MimeBodyPart mainBody = super.getMessageMainBody();

		// override content-type
		contentType = "application/directory;profile=vcard";

		return mainBody;
	}

    private boolean addNextMessageHeaderVCard()
    {
    	// Without location info nothing is appended, so addUserVCardImpl refuses the record.
    	if(!getLocalLocationInfo())
    	{
    		return false;
    	}

        StringBuffer sb = new StringBuffer(400);
        // There is no leading CRLF because this is the first vCard in the body, whereas every
        // later vCard starts with one.
        sb.append("BEGIN:vCard\r\n");
        sb.append("UID:\r\n");
        sb.append("X-AVT-CN:");
        sb.append(vcardIndex);
        sb.append("\r\n");
        sb.append("X-AVT-DIRECTORY-UPDATE:Message-Header\r\n");
        sb.append("X-AVT-GUID:");
        sb.append(getGUID());
        sb.append("\r\n");

        if(msgType == msgUDD)
        {
        	sb.append("X-AVT-MESSAGE-TYPE:Update-Directory-Data\r\n");
        }
        else
        {
        	sb.append("X-AVT-MESSAGE-TYPE:Full-Directory-Data\r\n");
        }

        sb.append("X-AVT-LOCATION-ID:");
        sb.append(location);
        sb.append("\r\n");
        sb.append("X-AVT-TIME:");
        sb.append(getDateString());
        sb.append("\r\n");
        sb.append("X-AVT-VERSION:1.2\r\n");
        sb.append("END:vCard\r\n");

        // size grows only when the append succeeds.
        if(appendToMessageBody(sb.toString()))
        {
        	size += sb.length();
            return true;
        }

        return false;
    }

    /**
     * Appends the closing vCard. It returns 1 when appended and -1 when appending fails or throws.
     */
    private int buildPlaceHolderVCard()
    {
        try
        {
            StringBuffer sb = new StringBuffer(300);
            sb.append("\r\nBEGIN:vCard\r\n");
            sb.append("UID:\r\n");
            sb.append("X-AVT-CN:");
            // This CN is the last original change number handed out, not vcardIndex.
            sb.append(getLastOrigCN());
            sb.append("\r\n");
            sb.append("X-AVT-DIRECTORY-UPDATE:Place-Holder\r\n");
            sb.append("X-AVT-GUID:");
            sb.append(getGUID());
            sb.append("\r\n");
            sb.append("X-AVT-TIME:");
            sb.append(getDateString());
            sb.append("\r\n");
            sb.append("X-AVT-DIRECTORY-COUNT:");
            sb.append(vcardIndex - 1);	// the count of user vCards (excluding the header)
            sb.append("\r\n");
            sb.append("END:vCard\r\n");

            if(this.appendToMessageBody(sb.toString()))
            {
                size += sb.length();
                return 1;
            }

            Debug.log(Thread.currentThread().getClass(),1,"buildPlaceHolderVCard()::Appending placeholder vcard failed");
            return -1;
        }
        catch(Throwable tt)
        {
            Debug.reportError(Thread.currentThread().getClass(),"VpimMessage.buildPlaceHolderVCard()",tt);
        }

        return -1;
    }

	private void getUDDVCardBody(DirRecord record,StringBuffer sb)
	{
		boolean nameChanged = false;
		boolean soundChanged = false;
		// bit 1: full name changed, bit 2: spoken name changed
		nameChanged = (record.event & DirTable.evtUpdateMbx) != 0;
		soundChanged = (record.event & DirTable.evtUpdateMbxSN) != 0;

		if(nameChanged)
		{
			sb.append("FN:");
			sb.append(record.getFullName());
			sb.append("\r\n");
		}

		if(soundChanged || record.event == DirTable.evtUpdateLoc)
		{
		    if(record.hasSpokenName())
	        {
		        sb.append("SOUND;ENCODING=BASE64;TYPE=x-wav;VALUE=CID:");
		        sb.append(record.getSpokenNameCID());
		        sb.append("\r\n");
		    }
		}

		sb.append("UID:");
    	sb.append(record.getUID());
    	sb.append("\r\n");
    	sb.append("X-AVT-CN:");
		sb.append(vcardIndex);
		sb.append("\r\n");
		sb.append("X-AVT-ORIGINAL-CN:");
		// Each vCard uses up one original change number, so numbers stay unique across messages.
		sb.append(getNextOrigCN());
		sb.append("\r\n");

		// Checked in order: an exact add event wins, then a text-name change, then a spoken name
		// or location event. Anything else is sent as Delete-Mailbox.
		if(record.event == DirTable.evtAddMbx)
		{
			sb.append("X-AVT-DIRECTORY-UPDATE:Add-New-Subscriber\r\n");
		}
		else
		if(nameChanged)
		{
			sb.append("X-AVT-DIRECTORY-UPDATE:Change-Text-Name\r\n");
		}
		else
		if(soundChanged || record.event == DirTable.evtUpdateLoc)
		{
			sb.append("X-AVT-DIRECTORY-UPDATE:Change-Spoken-Name\r\n");
		}
		else
		{
			sb.append("X-AVT-DIRECTORY-UPDATE:Delete-Mailbox\r\n");
		}
	}

	/**
	 * A full load always writes the full name and marks every record Add-New-Subscriber, whatever
	 * its event.
	 */
	private void getFDDVCardBody(DirRecord record,StringBuffer sb)
	{
		sb.append("FN:");
		sb.append(record.getFullName());
		sb.append("\r\n");
		if(record.hasSpokenName())
        {
			sb.append("SOUND;ENCODING=BASE64;TYPE=x-wav;VALUE=CID:");
			sb.append(record.getSpokenNameCID());
			sb.append("\r\n");
        }
		sb.append("UID:");
    	sb.append(record.getUID());
    	sb.append("\r\n");
    	sb.append("X-AVT-CN:");
		sb.append(vcardIndex);
		sb.append("\r\n");
		sb.append("X-AVT-ORIGINAL-CN:");
		sb.append(getNextOrigCN());
		sb.append("\r\n");
		sb.append("X-AVT-DIRECTORY-UPDATE:Add-New-Subscriber\r\n");
	}

    /**
     * Builds the endpoint vCard for the "lloc" record. It writes Add-New-Endpoint in a full load
     * and Change-Endpoint otherwise. It returns false only when location info cannot be obtained.
     */
    private boolean getLocationUDDVCardBody(DirRecord record,StringBuffer sb)
    {
		if(!getLocalLocationInfo())
		{
			return false;
		}

        if(record.hasSpokenName())
        {
            sb.append("SOUND;ENCODING=BASE64;TYPE=x-wav;VALUE=CID:");
            sb.append(record.getSpokenNameCID());
            sb.append("\r\n");
        }
		sb.append("X-AVT-CN:"); 
		sb.append(vcardIndex); 
		sb.append("\r\n"); 
		sb.append("X-AVT-DIRECTORY-UPDATE:"); 
		if(msgType == msgFDD)
		{ 
			sb.append("Add-New-Endpoint"); 
		} 
		else 
		{ 
	    	sb.append("Change-Endpoint"); 
	    } 
	    sb.append("\r\n"); 
	    sb.append("X-AVT-LOCATION-ID:");
	    sb.append(location);
	    sb.append("\r\n");
	    sb.append("X-AVT-LOC-HOSTNAME:");
	    sb.append(hostname);
	    sb.append("\r\n");
	    sb.append("X-AVT-LOC-DOMAIN:");
	    sb.append(domain);
	    sb.append("\r\n");
	    sb.append("X-AVT-LOC-TYPE:1\r\n");

	    SysdbNodeUmg nodeUmgData = new SysdbNodeUmg();
    	nodeUmgData.readFromSysdb();
    	String value = nodeUmgData.getUmgID();

    	sb.append("X-AVT-LOC-PRIMARY-ID:");
		sb.append(value);
		sb.append("\r\n");

    	sb.append("X-AVT-LOC-SECONDARY-ID:");
		// The secondary ID line is always written but stays empty when that node is not
		// configured.
		nodeUmgData = new SysdbNodeUmg(false);
		nodeUmgData.readFromSysdb();
    	if(nodeUmgData.isConfigured())
    	{
			value = nodeUmgData.getUmgID();
        	sb.append(value);
        }
        sb.append("\r\n");

	    // The prefix and broadcast lines are omitted rather than written empty when their values
	    // are null.
	    if(prefix != null)
	    {
		    sb.append("X-AVT-LOC-PREFIX:");
		    sb.append(prefix);
		    sb.append("\r\n");
	    }

	    if(broadcast != null)
	    {
		    sb.append("X-AVT-LOC-BRDST-ID:");
		    sb.append(broadcast);
		    sb.append("\r\n");
	    }
	    sb.append("X-AVT-ORIGINAL-CN:");
		sb.append(getNextOrigCN());
		sb.append("\r\n");

	    return true;
    }

    private int addSpokenNameMessage(DirRecord record,byte[] audio)
    {
    	// In an update message audio is attached only for spoken-name or location events. A full
    	// load always tries.
    	if(msgType != msgFDD)
    	{
    		if((record.event & DirTable.evtUpdateMbxSN) == 0 &&
    		   (record.event & DirTable.evtUpdateLoc) == 0)
    		{
    			return 0;
    		}
    	}

    	if(audio == null)
    	{
    		audio = record.getSpokenName();
    	}

    	// Returns 0 when nothing needs attaching, 1 when the part was added, and -1 on failure.
    	// Only -1 makes addUserVCardImpl fail.
    	if(audio == null || audio.length == 0)
    	{
    		return 0;
    	}

        try
        {
            MimeBodyPart bp = new MimeBodyPart();
            bp.addHeader("Content-Transfer-Encoding", "base64");
            bp.setDescription("VPIM Message");
            bp.setDisposition("inline; voice=Directory-Spoken-Name");
            // The content ID must match the CID written in the vCard's SOUND line so the vCard
            // points at this part.
            bp.setContentID(record.getSpokenNameCID());

            ByteArrayDataSource bads = new ByteArrayDataSource("SN", audio);
            bads.setContentType("Audio/x-wav");

            bp.setDataHandler(new DataHandler(bads));
            if(addAttachment(bp))
            {
            	// compute the new size for the base64 encoded audio
            	size = (int)(size + audio.length * base64EncodedSizeRatio);
            	return 1;
            }
        }
        catch(Throwable tt)
        {
            Debug.reportError(Thread.currentThread().getClass(),"VpimMessage.addSpokenNameMessage(" + record.getUID() + ')',tt);
        }

    	return -1;
    }

    public synchronized int addUserVCard(DirRecord record)
    {
		// A full load forces the event to evtAddMbx and always writes exactly one vCard per
		// record.
		if(msgType == msgFDD)
		{
			record.event = DirTable.evtAddMbx;
			if(addUserVCardImpl(record))
			{
				return 1;
			}

			return 0;
		}

    	int count = 0;
    	int fail = 0;
    	// An update splits combined event bits into one vCard per change and returns how many
    	// succeeded. An event of 0 writes nothing and returns 0.
    	int left = record.event;

    	// process multiple events schemes
    	while(left != 0)
    	{
    		// An event that is exactly a delete, add or location change is sent once as it stands.
    		if(left == DirTable.evtDelMbx ||
    		   left == DirTable.evtAddMbx ||
    		   left == DirTable.evtUpdateLoc)
    		{
    			left = 0;
    		}
    		else
    		if((left & DirTable.evtUpdateMbxSN) != 0)
    		{
    			// The spoken-name bit is handled before the text-name bit. For example, both bits
    			// set yields two vCards, the spoken-name change first, then the text-name change.
    			// XOR clears the bit just handled.
    			record.event = DirTable.evtUpdateMbxSN;
    			left = left ^ DirTable.evtUpdateMbxSN;
    		}
    		else
    		if((left & DirTable.evtUpdateMbx) != 0)
    		{
    			record.event = DirTable.evtUpdateMbx;
    			left = left ^ DirTable.evtUpdateMbx;
    		}
    		else
    		{
    			Debug.log(Thread.currentThread().getClass(),1,"VpimMessage.addUserVCard() -- unknown change event::" + left);
    			record.event = left;
    			left = 0;
    		}

			// record.event is overwritten on each pass, so afterwards it holds the last event
			// sent.
			if(addUserVCardImpl(record))
			{
				count++;
			}
			else
			{
				fail++;
			}
    	}

    	return count;
    }

    private boolean addUserVCardImpl(DirRecord record)
    {
    	// A null record or an evtNone event adds nothing.
    	if(record == null || record.event == DirTable.evtNone)
    	{
    		return false;
    	}

        try
        {
            if(emptyMsg)
            {
                // The header is written lazily by the first record, and emptyMsg is cleared only
                // if that succeeds.
                if(!addNextMessageHeaderVCard())
                {
                    return false;
                }

                emptyMsg = false;
            }

            StringBuffer sb = new StringBuffer(400);
            sb.append("\r\nBEGIN:vCard\r\n");

            if(msgType == msgUDD)
            {
				// In either mode the record with user "lloc" gets the endpoint body instead of a
				// subscriber body.
				if("lloc".equals(record.user))
				{
		        	if(!getLocationUDDVCardBody(record,sb))
					{
						return false;
					}
				}
				else
				{
					getUDDVCardBody(record,sb);
				}
            }
            else
            {
				if("lloc".equals(record.user))
				{
		        	if(!getLocationUDDVCardBody(record,sb))
					{
						return false;
					}
				}
				else
				{
					getFDDVCardBody(record,sb);
				}
            }

            // add time/date
            sb.append("X-AVT-TIME:");
            sb.append(getDateString());
            sb.append("\r\n");

            // vendor specific
            sb.append("X-AVT-DUMMY:\r\n");

            // close tags
            sb.append("END:vCard\r\n");

            // try to append vCard
            if(!appendToMessageBody(sb.toString()))
            {
                return false;
            }

            // advance the vCard index
            vcardIndex++;
            size += sb.length();

            // add Spoken Name
            if(addSpokenNameMessage(record,null) < 0)
            {
            	return false;
            }

            return true;
        }
        catch(Throwable tt)
        {
            Debug.reportError(Thread.currentThread().getClass(),"VpimMessage.addUserVCard(" + record.getUID() + ')',tt);
        }

        return false;
    }

    private void emptyMessage()
    {
        // initialize rough message size variables, and the header of the next message
        emptyMsg = true;
        size = 0;
        vcardIndex = 1;
        guid = null;
        dateStr = null;
    }

    public synchronized boolean send(boolean force)
    {
        // When the place-holder cannot be added the call returns false without resetting the
        // message.
        if(force && buildPlaceHolderVCard() < 0)
        {
            return false;
        }

        if(getRoughMessageSize() > 0)
        {
            String cue;

            if(msgType == msgUDD)
            {
                cue = "CUE UDD";
            }
            else
            {
                cue = "CUE FDD";
            }

			try
			{
				String[] customHeaders = new String[2];
				// Reuses the GUID from the vCards, so it must be read before emptyMessage clears
				// it.
				customHeaders[0] = "Message-ID: <" + getGUID() + '>';
				customHeaders[1] = "Content-Type: multipart/Voice-Message";

				// Java evaluates the arguments left to right, so the server lookup runs first and
				// getTo then reuses its cached result.
				if(!send(getSmtpServer(),
					 getPort(),
					 getFrom(),
					 getTo(),
					 cue,
					 0,
					 customHeaders))
				{
					throw new SendFailedException(cue + " not sent");
				}
				emptyMessage();
				return true;
			}
			catch(SendFailedException sfee)
			{
				Debug.reportError(Thread.currentThread(), "VpimMessage.send()", sfee);
				// Marks offline the node recorded by the last server or port lookup, which can be
				// earlier than this call when those values were cached.
				SysdbNodeRegister.setUmgOffline(umg, Constants.regCodeConnectionTimeout);
			}
			catch(Throwable tt)
			{
				Debug.reportError(Thread.currentThread(), "VpimMessage.send()", tt);
				SysdbNodeRegister.setUmgOffline(umg, Constants.regCodeGeneralError);
			}
        }

        // initialize rough message size variables even if send failed
        emptyMessage();

        return false;
    }

	public int getRoughMessageSize()
	{
		// An estimate from vCard string lengths and scaled audio lengths, not the exact encoded
		// MIME size.
		return size;
	}
}
