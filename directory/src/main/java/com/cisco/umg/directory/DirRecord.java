/*
 * Holds one directory change: a user id, an extension, an event code and a timestamp. Other values
 * are looked up on demand. The local user is fetched once and cached to build the full name. The
 * spoken name comes from the local location when the user is "lloc", and from a fresh LDAP agent
 * otherwise. A spoken-name CID is generated on first request and then reused.
 */
package com.cisco.umg.directory;

import com.cisco.aesop.entity.AesopEntity;
import com.cisco.aesop.entity.location.AesopLocationHelper;
import com.cisco.aesop.entity.location.AesopRemoteLocation;
import com.cisco.aesop.entity.user.LocalUser;
import com.cisco.aesop.entity.user.UserHelper;
import com.cisco.aesop.voicemail.VMException;
import com.cisco.umg.common.Debug;
import com.cisco.umg.common.Utils;

import java.util.Date;

public class DirRecord
{
	public String user = null;
	private String extension = null;
	public int event = 0;
	public Date ts = null;
	
	private String cid = null;
	private LocalUser lu = null;
	/**
	 * Lookup state for the cached user: 0 not yet looked up, 1 found, -1 lookup returned null, -2
	 * user id is null.
	 */
	private int isLocalUser = 0; // still not set

	public DirRecord(String userId, String extNo, int event_in) {
		user = userId;
		extension = extNo;
		event = event_in;
	}
	
	/**
	 * Looks up the user once per record; every later call answers from isLocalUser.
	 */
	private boolean getLocalUser()
	{
		if(isLocalUser == 0)
		{
			if (user == null)
				isLocalUser = -2;
			else
			{
				AesopEntity entity = UserHelper.getLocalUser(user);
				if (entity != null) {
					lu = (LocalUser)entity;
					isLocalUser = 1;
				}
				else {
					lu = null;
					isLocalUser = -1;
				}
			}
		}
		if(isLocalUser > 0)
			return true;
		else
			return false;
	}

	/**
	 * Returns the extension, not the user id, and "" when the extension is null, as for records
	 * built with a null extNo.
	 */
	public String getUID()
	{
		if(extension != null)
			return extension;
		else
			return "";
	}

	/**
	 * Gives "surname,givenname" (e.g. "Smith,Ann") for a local user, and "" when the user is null
	 * or not found.
	 */
	public String getFullName()
	{
		if (getLocalUser())
			return lu.getSurName() + ',' + lu.getGivenName();
		else
			return "";
	}

	/**
	 * Builds a new agent on every call and returns null if construction throws VMException.
	 */
	private DirLdapAgent getLdapAgent() {
		try {
			return new DirLdapAgent();
		} catch (VMException e) {
			Debug.reportError(Thread.currentThread(), "getLdapAgent()", e);
		}
		return null;
	}

	/**
	 * True only when the fetched bytes are non-null and non-empty.
	 */
	public boolean hasSpokenName() {
        byte[] spokenName = getSpokenName();
        if (spokenName == null || spokenName.length <= 0)
            return false;
        else
            return true;
    }
	
	/**
	 * Returns null when the location is disabled or when any exception is thrown.
	 */
	public static AesopRemoteLocation getLocalLocation() {
		
		try {
			AesopRemoteLocation localLocation = AesopLocationHelper.getLocalLocation();
			if(localLocation.isEnabled())
				return localLocation;
			else			
				Debug.reportError("VpimMessage", "getLocalLocation()", "No local location is configured/enabled");
		} catch (Exception e) {
			Debug.reportError(Thread.currentThread(), "getLocalLocation()", e);
		}
		return null;
	}

	public byte[] getSpokenName() {
        if("lloc".equals(user)) {
            AesopRemoteLocation lLoc = getLocalLocation();
            if(lLoc != null) {
            	Debug.reportDebug("VpimMessage", "getSpokenName()", "for location " + lLoc.getId());
				try {
					return lLoc.getSpokenName();
				} catch (Exception e) {
					Debug.reportError(Thread.currentThread(), "getSpokenName()", e);
				}
            }
        } else {
        	Debug.reportDebug("VpimMessage", "getSpokenName()", "for user " + user);
        	// A null or empty user id skips the lookup and falls through to return null.
        	if (user != null && user.length() > 0)
				try {
					DirLdapAgent agent = getLdapAgent();
					if (agent != null)
						return agent.getSpokenNameByName(user);
				} catch (VMException e) {
					Debug.reportError(Thread.currentThread(), "getSpokenName() for " + user, e);
				}
        }
        return null;
    }
	
	/**
	 * Generate a cid for spoken name
	 * @return String a cid
	 */
	public String getSpokenNameCID() {
		if(cid == null) {
			// Joins five unique-id parts, made with arguments 8, 4, 4, 4 and 12, with hyphens.
			cid = Utils.getNextUniqueID((short) 8) + '-' + 
				  Utils.getNextUniqueID((short) 4) + '-' + 
				  Utils.getNextUniqueID((short) 4) + '-' + 
				  Utils.getNextUniqueID((short) 4) + '-' + 
				  Utils.getNextUniqueID((short) 12);
		}
		return cid;
	}

	public String toString() {
		return "DirRecord:" + user + ':' + extension + ':' + event + ':' + ts;
		
	}
}
