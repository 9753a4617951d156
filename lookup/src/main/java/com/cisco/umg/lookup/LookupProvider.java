/*
 * Serves the lookup node of the system database, where a set triggers a lookup on the active
 * gateway over HTTP through RemoteLookup. check lets the flag attribute through and gates every
 * other request on the cache being enabled. commit then picks the active gateway, either looks up
 * a location by id or runs a raw query, and turns each failure into an xactSysdbException so the
 * set is rejected. get returns the incoming value only for flag and null for anything else. The
 * umg field holds the gateway chosen by the latest commit, so the IOException handler marks that
 * same gateway offline.
 */
package com.cisco.umg.lookup;

import com.cisco.aesop.entity.AesopEntityException;
import com.cisco.aesop.entity.location.AesopLocationHelper;
import com.cisco.aesop.entity.location.AesopRemoteLocation;
import com.cisco.aesop.entity.user.RemoteUser;
import com.cisco.aesop.entity.user.UserHelper;
import com.cisco.aesop.sysdb.attrValue;
import com.cisco.aesop.sysdb.nativeSysdbException;
import com.cisco.aesop.sysdb.sysdbAttr;
import com.cisco.aesop.sysdb.sysdbProducer;
import com.cisco.aesop.sysdb.sysdbProvider;
import com.cisco.aesop.sysdb.xactSysdbException;
import com.cisco.umg.common.ClientSysdbAccess;
import com.cisco.umg.common.Constants;
import com.cisco.umg.common.Debug;
import com.cisco.umg.common.SysdbNodeRegister;

import java.io.IOException;
import java.util.LinkedList;

/**
 * <code>LookupProvider</code>
 * handles sysdb requests on the lookup node, and performs address lookup
 * through the active gateway
 * <p>
 * Node: 				
 * 		commit(set) - perform lookup for the location id, or a raw query
 * 						get by itself is null to pass through to node
 */
public class LookupProvider
implements sysdbProvider 
{
	/**
	 * Written by each commit before any network call, so the catch block refers to the gateway
	 * that was just used.
	 */
	private int umg = 0;
	
	public LookupProvider()
	{	
		
		Debug.reportErr(this, "init Lookup Provider", Debug.LEVEL_3_DEBUG, "");
		// node registration 
		sysdbProducer producer = null;
		try {
			// Registration failures are logged and swallowed; the object is still built, but no
			// requests will reach it.
			producer = ClientSysdbAccess.getProducer(
							"/sw/apps/umg/");

			producer.node_handle( 
				"lookup",
				this);
		} catch (Throwable e) {
			Debug.reportErr(this, "init Lookup Provider", 
							Debug.LEVEL_3_DEBUG, e);
		}
	}
	
	/**
	 * handles sysdb get calls
	 */
	public attrValue get(sysdbProducer producer, sysdbAttr attr,
			attrValue value) throws nativeSysdbException,
			xactSysdbException 
	{	
		String 	an = attr.name();
		
		if("flag".compareToIgnoreCase(an) == 0)
			return value;
			
		return null;
	}

	/**
	 * Invoked when handle is initially started for lookup
	 */
	public void startup(sysdbProducer producer) throws nativeSysdbException, xactSysdbException
	{
	}

	/**
	 * handles sysdb set calls
	 */
	public void commit(sysdbProducer producer, sysdbAttr attr,
			attrValue value) throws nativeSysdbException,
			xactSysdbException 
	{				
		String 	an = attr.name();
		
		// The flag attribute is matched case-insensitively and never triggers a lookup, whereas
		// location, name and rawquery below are matched with exact case.
		if("flag".compareToIgnoreCase(an) == 0)
			return;

        Debug.reportErr(this, "in commmit", Debug.LEVEL_3_DEBUG, "name=" + an + " value=" + value.str());

		umg = SysdbNodeRegister.getActiveUmg();
		if(umg == Constants.umgNone)
	        throw new xactSysdbException("no active gateway avaiable"); 
		
		String 		umgip 	= SysdbNodeRegister.getUmgHttpIP(umg);
		int    		port  	= SysdbNodeRegister.getUmgHttpPort(umg);
		
		try {
			RemoteLookup rl = new RemoteLookup(umgip, port, null,null);
			
			if( "location".equals(an)) {
				
				String strArg = value.str();
				
				LinkedList locationList = rl.getLocationbyID(strArg);
				// An empty result also asks AesopLocationHelper to delete the location with this
				// id; an AesopEntityException from that delete is ignored, so the caller still
				// gets the no-location error.
				if(locationList == null || locationList.isEmpty()){
			           try {
			        	   AesopLocationHelper.delete(strArg);
			           }catch(AesopEntityException e) {
			           }
					throw new xactSysdbException("no location found from gateway");
				}
                               // Any further locations in the reply are discarded.
                               AesopRemoteLocation location = (AesopRemoteLocation)locationList.removeFirst();
				// only the first returned location is handled
				try {
                                        location.setTempToCached();
				} catch(Exception e) {
					// Only the message of the failure is kept in the rethrown exception.
					throw new xactSysdbException(e.getMessage());	
				}
				Debug.log(this, 3, location.toString());
			}
			else if ("name".equals(an)) {
				throw new xactSysdbException("user query not supported yet");
			}
			else if ("rawquery".equals(an)){
				// The attribute value is sent unchanged as the query string, e.g. number=1234
				// becomes /lookup?number=1234.
				LinkedList list = rl.remoteLookupbyGET(value.str());
				if(list == null || list.isEmpty()) {
					throw new xactSysdbException("no match found from gateway");
				}
				
				// Results are only logged; draining the list drops entries of any other type
				// without a trace.
				while(!list.isEmpty()) {
					Object obj = list.removeFirst();
					if(obj instanceof RemoteUser) {
						Debug.log(this, 3, obj.toString());
					}
					else if (obj instanceof AesopRemoteLocation) {
						Debug.log(this, 3, obj.toString());
					}
				}
			}
			else return;
		} catch (IOException e ) {
			// An IOException covers both a connection error and a non-200 reply from RemoteLookup,
			// and either one marks the gateway offline with the timeout code.
			SysdbNodeRegister.setUmgOffline(umg, Constants.regCodeConnectionTimeout);
			throw new xactSysdbException(e.getMessage());
		}
		 
	    return ;
	}

	/**
	 * accepts a request only when the cache is enabled
	 */
	public boolean check(sysdbProducer producer, sysdbAttr attr,
			attrValue value) throws nativeSysdbException,
			xactSysdbException 
	{
		String 	an = attr.name();
		if("flag".compareToIgnoreCase(an) == 0)
			return true;
		else if (UserHelper.isCacheEnabled()) {
			return true;
		}else {
			// Throwing instead of returning false rejects the request with a reason.
			throw new xactSysdbException("cache not enabled");
		}
	}
}
