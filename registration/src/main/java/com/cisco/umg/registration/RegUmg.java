/*
 * Registers one gateway endpoint, primary or secondary as chosen at construction, with a remote
 * registrar by POSTing an XML document built from the local location configuration, and withdraws
 * it with a smaller de-registration document. Registration status, GUID, default-route flag and
 * expiry live in SysdbNodeRegister under the primary or secondary slot; the timing fields here are
 * combined with that status by getNextRegTimeMS to decide when the next attempt is due. doRegister
 * builds the XML with getRegXML, posts it, and on a 200 reply hands the parsed reply to
 * handleSuccessfulRegistration, which snapshots the connection parameters. deRegister posts to
 * that snapshot rather than the current configuration, and can set a suspension timestamp that
 * holds off automatic registration.
 */
package com.cisco.umg.registration;

import com.cisco.umg.common.Constants;
import com.cisco.umg.common.Debug;
import com.cisco.umg.common.HttpResponse;
import com.cisco.umg.common.SysdbNodeRegister;
import com.cisco.umg.common.SysdbNodeUmg;
import com.cisco.umg.common.Utils;

import java.net.Inet4Address;
import java.net.InetAddress;

import org.xml.sax.InputSource;

public class RegUmg extends SysdbNodeUmg {
    private long                tsRegMS = 0;	                        //last registration time in ms
    /**
     * Before any successful registration this holds the default lifetime itself rather than an
     * absolute time; getNextRegTimeMS only returns it while the status is positive.
     */
    private long                tsNextRegMS = Constants.defaultUmgRegLifetimeMS;                //next registration time in ms
    private long                tsNextRegMsFromSuspend = 0;             //if > 0 auto-reg will be suspended
                                                                        //until this timestamp (in millisec)
    private long                tsDisconnectedMS = 0;                   //first time we got disconnected
    private RegParameters       savedParameters = new RegParameters();   //parameters that we last remember we registered with
                                                                        //used (mainly) for de-registration
    
    public  RegUmg() {
        // The no-argument form builds the primary endpoint.
        super(true);
    }
    
    public  RegUmg(boolean primary) {
        super(primary);
    }
    
    public long getLastRegisterMS() {
        return tsRegMS;
    }
    
    /**
     * The value is read from the shared sysdb store, not cached here; a positive value is the
     * timestamp stored after a successful registration, anything else means not registered.
     */
    public long getRegStatus() {
        if (isPrimary())
            return SysdbNodeRegister.getPrimaryRegistrationStatus();
        else
            return SysdbNodeRegister.getSecondaryRegistrationStatus();
        
    }
    
    /**
     * The old status must be read before the new one is stored, because the disconnect time is
     * only recorded on a transition from positive to zero or below while registration is enabled.
     */
    private void setRegStatus(long s) {
        Debug.reportDebug(this, "setRegStatus()", "status : " + s);
        
        //set disconnect time
        if (SysdbNodeRegister.isDoRegister() && getRegStatus() > 0 && s <= 0) {
            tsDisconnectedMS = System.currentTimeMillis();
        }

        if (isPrimary()) {
            SysdbNodeRegister.setPrimaryRegistrationStatus(s);
        } else {
            SysdbNodeRegister.setSecondaryRegistrationStatus(s);
        }
    }
    
    public boolean isSetToSuspend() {
        if (tsNextRegMsFromSuspend > 0)
            return true;
        else
            return false;
    }
    
    /**
     * A registered endpoint renews at tsNextRegMS; otherwise a suspension wins, then a retry after
     * the last disconnect, else registration is due now. Example: disconnected at 1,000,000 ms
     * with a retry interval of 60,000 ms gives 1,060,000.
     */
    public long getNextRegTimeMS() {
	    if (getRegStatus() > 0) {
		    return tsNextRegMS;
	    }
        else {
            if (tsNextRegMsFromSuspend > 0) {
                return tsNextRegMsFromSuspend;
            }
            else if (tsDisconnectedMS > 0) {
                return tsDisconnectedMS + getRetryIntervalInMS();
            }
            else {
	            return System.currentTimeMillis();
            }
	    }
    }
    
    /**
     * Returns null, so that doRegister reports incomplete configuration, when any required value
     * is missing: an IPv4 local address, a configured and enabled location, its id, or its domain;
     * broadcast id, prefix, codec and GUID are optional elements.
     */
    private synchronized String getRegXML() {
        StringBuffer tempStringBuffer = new StringBuffer(512);        
        tempStringBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        tempStringBuffer.append("<register><endpoint>");

        // Get the IP address
        InetAddress ina;
        String ip = null;
        try {
            ina = InetAddress.getLocalHost();
            // A local host that resolves to an IPv6 address leaves ip null, which ends the method
            // with null below.
            if (ina instanceof Inet4Address)
                ip = ina.getHostAddress();            
        } catch (Exception e) {
            Debug.reportError(this, "getRegXML()", e);
        }
        if (ip == null || ip.length() <= 0) {
            Debug.reportError(this, "getRegXML()", "Cannot get ip/hostname");
            return null;
        }

        tempStringBuffer.append("<ip>");
        tempStringBuffer.append(ip);
        tempStringBuffer.append("</ip>");

        // Get Local Location
        try{
            if (lLoc == null) {
                Debug.reportError(this, "getRegXML()", "Local location is not configured");
                return null;
            }

            if (lLoc.isEnabled() == false) {
                Debug.reportError(this, "getRegXML()", "Local location is not enabled");
                return null;
            }
            
            String locationId = lLoc.getId();
            if (locationId == null || locationId.length() <= 0) {
                Debug.reportError(this, "getRegXML()", "Local location id is missing");
                return null;

            } else {
                tempStringBuffer.append("<location-id>");
                tempStringBuffer.append(locationId);
                tempStringBuffer.append("</location-id>");
            }
            
            String bcastId = lLoc.getVpimBroadcastId();
            if (bcastId != null && bcastId.length() > 0) {
                tempStringBuffer.append("<broadcast-id>");
                tempStringBuffer.append(bcastId);
                tempStringBuffer.append("</broadcast-id>");
            }
            
            String prefix = lLoc.getPhonePrefix();
            if (prefix != null && prefix.length() > 0) {
                tempStringBuffer.append("<prefix>");
                tempStringBuffer.append(prefix);
                tempStringBuffer.append("</prefix>");
            }
            
	        //get local machine domain
	        String hostname = lLoc.getDomain();	        

	        if (hostname == null || hostname.length() <= 0) {
                Debug.reportError(this, "getRegXML()", "Cannot get email domain");
	            return null;
	        }

            tempStringBuffer.append("<hostname>");
            tempStringBuffer.append(hostname);
            tempStringBuffer.append("</hostname>");

            // map the outbound encoding to its codec name
            int encoding = lLoc.getOutboundEncoding();
            String codecName = null;
            if (encoding == 2)
                codecName = "Dynamic";
            else if (encoding == 0)
                codecName = "G711ulaw";
            else if (encoding == 1)
                codecName = "G726";

            if (codecName != null) {
                tempStringBuffer.append("<codec>");
                tempStringBuffer.append(codecName);
                tempStringBuffer.append("</codec>");
            }

	    } catch (Exception e) {
	        Debug.reportError(this, "getRegXML()", e);
	        return null;
	    }

        tempStringBuffer.append("<location-type>");
        tempStringBuffer.append("cue");
        tempStringBuffer.append("</location-type>");
        
        // Get GUID
        String guidCore = null;
        if (isPrimary()) {
        		guidCore = SysdbNodeRegister.getPrimaryGUID();
        } else {
        		guidCore = SysdbNodeRegister.getSecondaryGUID();
        }
        if (guidCore != null && guidCore.length() > 0) {
            tempStringBuffer.append("<guid>");
            tempStringBuffer.append(guidCore);
            tempStringBuffer.append("</guid>");
            Debug.reportDebug(this, "getRegXML()", "GUID : " + guidCore);
        } 

        // Set the <cn> field, taking the local location dirty flag into account.
        tempStringBuffer.append("<cn>");
        // The dirty flag of the local location contributes 1, otherwise 0; after a successful
        // registration handleSuccessfulRegistration calls Utils.updateCNinDB while the flag is
        // still set.
        tempStringBuffer.append(Utils.getSelfCN() + (Utils.islLocDirty() ? 1 : 0));
        tempStringBuffer.append("</cn>");

        // Send <umg> section
        // Before sending check whether primary or secondary is configured.
        // Marshal the <umg> section appropriately. 
        tempStringBuffer.append("</endpoint><umg>");
        
        // Both UMG ids are listed primary first; the other endpoint's id is read fresh from sysdb
        // each time, and the primary side adds a secondary element only when one is configured,
        // while the secondary side always includes the primary.
        if (isPrimary()) {
            // Always marshal the <primary> section using self umgId
            tempStringBuffer.append("<primary>");
            tempStringBuffer.append(umgID);
            tempStringBuffer.append("</primary>");
            
            // Now if secondary is configured, then 
            // marshal that too.
            SysdbNodeUmg secondaryUmgCfg = new SysdbNodeUmg(false);
            secondaryUmgCfg.readFromSysdb(true);
            if (secondaryUmgCfg.isConfigured()) {
                tempStringBuffer.append("<secondary>");
                tempStringBuffer.append(secondaryUmgCfg.getUmgID());
                tempStringBuffer.append("</secondary>");
            }

        } else {
            // Stuff <primary> and <secondary> umgIds
        	SysdbNodeUmg primaryUmgCfg = new SysdbNodeUmg();
        	primaryUmgCfg.readFromSysdb(true);
            tempStringBuffer.append("<primary>");
            tempStringBuffer.append(primaryUmgCfg.getUmgID());
            tempStringBuffer.append("</primary>");
            tempStringBuffer.append("<secondary>");
            tempStringBuffer.append(umgID);
            tempStringBuffer.append("</secondary>");
        }
        
        tempStringBuffer.append("</umg>");
        tempStringBuffer.append("</register>");
        
        return tempStringBuffer.toString();
    }

    /**
     * Returns the new status, which is also stored via setRegStatus; when the endpoint is not
     * configured or registration is disabled no request is sent and status 0 is stored.
     */
    public synchronized long doRegister() throws Throwable { 
        HttpResponse hr;        
        int     cnt = 0;
	    long    regStatus = 0;

        // Clear any pending suspension before registering.
        tsNextRegMsFromSuspend = 0;
        
        if (isConfigured() == false) {
        		//regStatus already set to 0
	    } else if (SysdbNodeRegister.isDoRegister() == false) {
	    		//regStatus already set to 0
	    } else {
	    
	        String regXml = getRegXML();
	        
	        if (regXml == null || regXml.length() <= 0) {
	            Debug.reportDebug(this, "doRegister()", "Incomplete config, no auto-reg");
	            regStatus = Constants.regCodeIncompleteConfig;
	        
	        } else {
            
		        // The header, register, endpoint, ip and location-id elements are always present
		        // and already exceed 80 characters, so both substrings stay in range.
		        Debug.reportDebug(this, "doRegister()", "XML: " + regXml.substring(0, 80));
		        Debug.reportDebug(this, "doRegister()", "   : " + regXml.substring(80));
            
	            // The first attempt uses the current configured registrar address and no
	            // credentials.
	            String url = "http://" + ipHttp + ":" + portHttp + "/register";
	            
	            hr = Utils.sendHttpPost(url, regXml, null /*Id*/, null /*Pwd*/);
	            
	            // The loop examines at most two replies; a 401 in either pass resends with regID
	            // and regPwd, and regStatus stays regCodeAuthFailed unless an examined reply
	            // changes it.
	            for (cnt = 0; cnt < 2; cnt++) {
		            if (hr.responseCode == 200) {
		                RegReplyParser rrd = new RegReplyParser();
		                if (rrd.parse(new InputSource(hr.replyStream))) {
		                    // On success the status becomes the current time in milliseconds, a
		                    // positive value that getRegStatus callers treat as registered.
		                    regStatus = handleSuccessfulRegistration(rrd);
	                    } else {
			                Debug.reportError(Thread.currentThread().getClass(), "doRegister()", 
                                                      "Registration reply parsing failed");
			                regStatus = Constants.regCodeGeneralError;
		                }
		                break;
		            } else {
		                Debug.reportDebug(this, "doRegister()", 
                                                  "Registration failed (" + hr.responseCode + " : " + hr.responseMessage + ")");
		                
		                // Each HTTP error code maps to its own registration code; unlisted codes
		                // become regCodeGeneralError.
		                switch (hr.responseCode) {		                    
		                    case 400: { regStatus = Constants.regCodeBadRequest; break;}
		                    case 401: { 
		                        regStatus = Constants.regCodeAuthFailed; 
		                        hr = Utils.sendHttpPost(url, regXml, regID, regPwd);
		                        break;
		                    }
                            case 403: { regStatus = Constants.regCodeForbidden; break;}
			                case 408: { regStatus = Constants.regCodeConnectionTimeout; break;}
			                case 409: { regStatus = Constants.regCodeDupLocation; break;}
			                case 410: { regStatus = Constants.regCodeLinkDown; break;}
			                default:  { regStatus = Constants.regCodeGeneralError; break;}
		                }
		                
		                // Only an authentication failure continues the loop to examine the reply
		                // to the credentialed resend.
		                if (regStatus != Constants.regCodeAuthFailed) {
		                    break;
		                }
		            }
	            }
            
	        } //regxml
            
	    } //isConfigured
        
	    setRegStatus(regStatus);
        if (regStatus <= 0) {
            // Unlike setRegStatus, this records the time after every failed attempt, including
            // repeated failures, so the next retry is measured from the latest attempt.
            tsDisconnectedMS = System.currentTimeMillis();
        }
        Debug.log("RegUmg.doRegister()", 2, "Changed reg status to " + regStatus + " (primary? " + isPrimary() + ")");
        return regStatus;
    }

    /**
     * The parameter snapshot is taken first so that a later deRegister targets the registrar just
     * accepted. Example: at 1,000,000 ms with an expiration of 3,600,000 ms, sysdb receives
     * 4,600,000 while tsNextRegMS becomes 4,580,000, renewing 20 seconds before expiry.
     */
    private long handleSuccessfulRegistration(RegReplyParser rrd) {
        saveStateForDeregistration();
	    
        if (Utils.islLocDirty()) {
        		Utils.updateCNinDB(Constants.umgAll, 1L, true);
        }

	    long millis = System.currentTimeMillis();
        tsNextRegMS = millis + rrd.getRegExpirationMS();
        
        if (isPrimary()) {
            SysdbNodeRegister.setPrimaryGUID(rrd.getRegGUID());
            SysdbNodeRegister.setPrimaryDefaultRouteFlag(rrd.getDefaultRouteFlag());
            SysdbNodeRegister.setPrimaryNextRegistrationMS(tsNextRegMS);
        } else {
            SysdbNodeRegister.setSecondaryGUID(rrd.getRegGUID());
            SysdbNodeRegister.setSecondaryDefaultRouteFlag(rrd.getDefaultRouteFlag());
            SysdbNodeRegister.setSecondaryNextRegistrationMS(tsNextRegMS);
        }
        
        // The shortened value is only kept locally; sysdb already holds the unadjusted expiry.
        tsNextRegMS = tsNextRegMS - 20 * 1000;
        return millis;
    }

    /**
     * Copies the address, port, credentials and location id in effect when registration succeeded,
     * so de-registration still reaches that registrar after the configuration changes.
     */
    private void saveStateForDeregistration() {
        savedParameters.setPort(portHttp);
        savedParameters.setIp(ipHttp);
        savedParameters.setRegPwd(regPwd);
        savedParameters.setRegId(regID);
	    savedParameters.setLocLocation(lLoc.getId());
    }
	
	private int getPortRegisteredTo() {
        return savedParameters.getPort();
   	}

	private String getIpRegisteredTo() {
        return savedParameters.getIp();
	}

	private String getPwdRegisteredTo() {
        return savedParameters.getRegPwd();
	}

	private String getIdRegisteredTo() {
        return savedParameters.getRegId();
	}

	private String getLocLocationRegisteredUnder() {
        return savedParameters.getLocLocation();
    }

    /**
     * A positive argument suspends automatic registration until that time and sets the status to
     * regCodeSuspended; zero or less sets status 0. Returns true only when the registrar answered
     * 200.
     */
    public synchronized boolean deRegister(long nextRegistrationTimeMS) throws Throwable {
        HttpResponse hr;
        int cnt;
        boolean retVal = false;

        // Update tsNextRegMsFromSuspend field with input argument.
        tsNextRegMsFromSuspend = nextRegistrationTimeMS;
        // Reset the disconnect time.
        tsDisconnectedMS = 0;

	    //Only send de-register if we think we are registered somewhere
        if (isConfigured() == false || getRegStatus() <= 0) {
            Debug.reportDebug(Thread.currentThread(), "deregister()", "No need for de-registration (primary? " + isPrimary() + ")");
            
    	} else {
                	
	    	String locLocation = getLocLocationRegisteredUnder();

            // Covers a positive sysdb status while this object has saved no location, for example
            // when no registration succeeded through it.
            if (locLocation == null || locLocation.length() <= 0) {
                Debug.reportWarn(Thread.currentThread(), "deregister()", 
                                 "Local location is not configured or set properly");
            
	        } else {                
	    	    String deregXml = getDeregXml(locLocation);
            
	            Debug.reportDebug(this, "deRegister()", "XML: " + deregXml);
            
	            String deregRegIp   = getIpRegisteredTo();
                int    deregRegPort = getPortRegisteredTo();	            
            
	            // The URL comes from the saved snapshot, not from the current ipHttp and portHttp.
	            String url = "http://" + deregRegIp + ":" + deregRegPort + "/register";
                
	            hr = Utils.sendHttpPost(url, deregXml, null /*Id*/, null /*Pwd*/);
	            
	            // As in doRegister, only a 401 continues the loop, resending with the saved
	            // credentials.
	            for (cnt = 0; cnt < 2; cnt++) {
	                if (hr.responseCode == 200) {
	                    retVal = true;
	                    break;
                    }
	                Debug.reportDebug(this, "deRegister()", "De-registration failed (" + hr.responseCode + " : " + hr.responseMessage + ")");
                
                    if (hr.responseCode == 401) {
                        hr = Utils.sendHttpPost(url, deregXml, getIdRegisteredTo(), getPwdRegisteredTo());                        
                    } else
                        break;
                }
            } //url
            
        } //isConfigured

        // The default-route flag and next registration time are cleared whether or not the HTTP
        // request was sent or succeeded.
        if (isPrimary()) {
            SysdbNodeRegister.setPrimaryDefaultRouteFlag(false);
            SysdbNodeRegister.setPrimaryNextRegistrationMS(0);
        } else {
            SysdbNodeRegister.setSecondaryDefaultRouteFlag(false);
            SysdbNodeRegister.setSecondaryNextRegistrationMS(0);
        }

        // Check whether the reg status has to made as suspended.
        if (tsNextRegMsFromSuspend > 0) {
            setRegStatus(Constants.regCodeSuspended);
            Debug.reportDebug(this, "deregister()", "Suspended till " + tsNextRegMsFromSuspend);
            
        } else {
            setRegStatus(0);            
        }
        
        Debug.log("RegUmg.deRegister()", 2, "Changed reg status to 0 (primary? " + isPrimary() + ")");
        return retVal;
    }

    /**
     * Identifies the registration by location id and, when one is stored, the GUID returned by the
     * registrar.
     */
    private String getDeregXml(String locId) {
        StringBuffer buf = new StringBuffer(128);
        buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        buf.append("<deregister><endpoint><location-id>");
        
        buf.append(locId);
        
        buf.append("</location-id>");
        
        String guidCore = null;
        if (isPrimary()) {
            guidCore = SysdbNodeRegister.getPrimaryGUID();
        } else {
            guidCore = SysdbNodeRegister.getSecondaryGUID();
        }
        if (guidCore != null && guidCore.length() > 0) {
            buf.append("<guid>");
            buf.append(guidCore);
            buf.append("</guid>");
        }
        
        buf.append("</endpoint></deregister>");
        
        return buf.toString();   
    }
    

}
