/*
 * Holds the settings of one messaging gateway node, primary or secondary, and moves them to and
 * from sysdb under that node's name. readFromSysdb fetches each attribute on its own, falling back
 * to null or a default when a read fails, and also refreshes the local location. writeToSysdb
 * pushes every attribute back, storing empty strings for unset text and clamping ports and the
 * retry interval first. Setters change only the in-memory copy, so nothing reaches sysdb until
 * writeToSysdb is called, and setToPrimary or setToSecondary choose which node later reads and
 * writes use.
 */
package com.cisco.umg.common;

import com.cisco.aesop.entity.AesopEntityException;
import com.cisco.aesop.entity.location.AesopLocationHelper;
import com.cisco.aesop.entity.location.AesopRemoteLocation;
import com.cisco.aesop.sysdb.attrType;
import com.cisco.aesop.sysdb.attrValue;
import com.cisco.aesop.sysdb.sysdbException;

// attrname		type	values(protocol)	default value
// ------------------------------------------------------------------------------
// umg-id			[str]	[valid-string]		""
// ipstd			[str]	[valid-ip-addr-ip]	""				"" implies not configured
// ipvpim			[str]	[valid-ip-addr-ip]	""
// iphttp			[str]	[valid-ip-addr-ip]	""
// portvpim		[int32]	[1..65535]		25
// porthttp		[int32]	[1..65535]		80
// reg-id			[str]	[valid-string]		""
// reg-password		[str]	[valid-string]		""
// retry-interval-ms	[int64]	[0..XX]			300000 (300 sec)

public class SysdbNodeUmg {

	private boolean isPrimaryUMG = true; // default to Primary
	/**
	 * Node name passed as the first argument to every getUmg and setUmg call; the constructors and
	 * the setTo methods keep it in step with isPrimaryUMG.
	 */
	private String sysdbNode = null;
	protected String ipStd = null;
	protected String ipVpim = null;
	protected String ipHttp = null;
	protected int portHttp = Constants.defaultHttpPort;
	protected int portVpim = Constants.defaultVpimPort;
	protected String umgID = null;
	protected String regID = null;
	protected String regPwd = null;
	private long retryIntervalMS = Constants.defaultUmgRegRetryIntervalMS; // in milliseconds

	/**
	 * Filled by readFromSysdb; stays null until that runs, or when the location lookup fails.
	 */
	protected AesopRemoteLocation lLoc = null;

	/**
	 * One shared empty-string value, written for any text attribute that is null or empty, which
	 * the table above treats as not configured.
	 */
	private static final attrValue sysdbAttrNullStrValue = new attrValue("");

	public SysdbNodeUmg() {
		this(true); // default is primary
	}

	public SysdbNodeUmg(boolean _isPrimaryUMG) {
		isPrimaryUMG = _isPrimaryUMG;
		if (isPrimaryUMG) {
			sysdbNode = "primary";
		} else {
			sysdbNode = "secondary";
		}
	} // SysdbNodeUmg

	public void readFromSysdb() {
		readFromSysdb(false);
	}

	/**
	 * Each attribute sits in its own try so one failed read does not stop the rest; a failed
	 * string read leaves its field null and a failed number read restores the default. quiet only
	 * silences the location error, while attribute failures are just counted into one debug line.
	 */
	public void readFromSysdb(boolean quiet) {
		int errCount = 0;

		// read all sysdb info
		try {
			umgID = ClientSysdbAccess.getUmg(sysdbNode, "umg-id", attrType.STR).str();
		} catch (sysdbException ex) {
			umgID = null;
			errCount++;
		}

		try {
			ipStd = ClientSysdbAccess.getUmg(sysdbNode, "ipstd", attrType.STR).str();
		} catch (sysdbException ex) {
			ipStd = null;
			errCount++;
		}

		try {
			ipVpim = ClientSysdbAccess.getUmg(sysdbNode, "ipvpim", attrType.STR).str();
		} catch (sysdbException ex) {
			ipVpim = null;
			errCount++;
		}

		try {
			ipHttp = ClientSysdbAccess.getUmg(sysdbNode, "iphttp", attrType.STR).str();
		} catch (sysdbException ex) {
			ipHttp = null;
			errCount++;
		}

		try {
			portVpim = ClientSysdbAccess.getUmg(sysdbNode, "portvpim", attrType.INT32).int32();
		} catch (sysdbException ex) {
			portVpim = Constants.defaultVpimPort;
			errCount++;
		}

		try {
			portHttp = ClientSysdbAccess.getUmg(sysdbNode, "porthttp", attrType.INT32).int32();
		} catch (sysdbException ex) {
			portHttp = Constants.defaultHttpPort;
			errCount++;
		}

		try {
			regID = ClientSysdbAccess.getUmg(sysdbNode, "reg-id", attrType.STR).str();
		} catch (sysdbException ex) {
			regID = null;
			errCount++;
		}

		try {
			regPwd = ClientSysdbAccess.getUmg(sysdbNode, "reg-password", attrType.STR).str();
		} catch (sysdbException ex) {
			regPwd = null;
			errCount++;
		}

		try {
			retryIntervalMS = ClientSysdbAccess.getUmg(sysdbNode, "retry-interval-ms", attrType.INT64).int64();
		} catch (sysdbException ex) {
			retryIntervalMS = Constants.defaultUmgRegRetryIntervalMS; // default to 5 min
			errCount++;
		}
		try {
			// Cleared first so that if the lookup throws, lLoc ends up null instead of keeping a
			// location from an earlier read.
			lLoc = null; // reset first
			lLoc = AesopLocationHelper.getLocalLocation();
		} catch (AesopEntityException ex) {
			if (!quiet) {
				Debug.reportError(this, "SysdbNodeUmg.readFromSysdb()", ex);
			}
		}

		if (errCount > 0) {
			Debug.reportDebug(Thread.currentThread(), "SysdbNodeUmg.readFromSysdb()", errCount + " error(s) received");
		}
	} // readFromSysdb

	/**
	 * Attempts every attribute even after one fails, then throws IllegalStateException if any
	 * failed; attributes already written before or after the failure stay written in sysdb.
	 */
	public void writeToSysdb() {
		int errCount = 0;

		try {
			// Null and "" are both stored as the empty string, so a later read returns "" rather
			// than null.
			if (umgID != null && umgID.length() > 0) {
				ClientSysdbAccess.setUmg(sysdbNode, "umg-id", new attrValue(umgID));
			} else {
				ClientSysdbAccess.setUmg(sysdbNode, "umg-id", sysdbAttrNullStrValue);
			}
		} catch (sysdbException ex1) {
			errCount++;
		}

		try {
			if (ipHttp != null && ipHttp.length() > 0) {
				ClientSysdbAccess.setUmg(sysdbNode, "iphttp", new attrValue(ipHttp));
			} else {
				ClientSysdbAccess.setUmg(sysdbNode, "iphttp", sysdbAttrNullStrValue);
			}
		} catch (sysdbException ex2) {
			errCount++;
		}

		try {
			if (ipVpim != null && ipVpim.length() > 0) {
				ClientSysdbAccess.setUmg(sysdbNode, "ipvpim", new attrValue(ipVpim));
			} else {
				ClientSysdbAccess.setUmg(sysdbNode, "ipvpim", sysdbAttrNullStrValue);
			}
		} catch (sysdbException ex3) {
			errCount++;
		}

		try {
			if (ipStd != null && ipStd.length() > 0) {
				ClientSysdbAccess.setUmg(sysdbNode, "ipstd", new attrValue(ipStd));
			} else {
				ClientSysdbAccess.setUmg(sysdbNode, "ipstd", sysdbAttrNullStrValue);
			}
		} catch (sysdbException ex4) {
			errCount++;
		}

		try {
			// A port outside 1..65535, for example 0 or 70000, is replaced by the default in the
			// field itself, so the getter afterwards matches what was stored.
			if ((portHttp <= 0) || (portHttp > 65535)) {
				portHttp = Constants.defaultHttpPort; // default to 80
			}
			ClientSysdbAccess.setUmg(sysdbNode, "porthttp", new attrValue(portHttp));
		} catch (sysdbException ex5) {
			errCount++;
		}

		try {
			if ((portVpim <= 0) || (portVpim > 65535)) {
				portVpim = Constants.defaultVpimPort; // default to 25
			}
			ClientSysdbAccess.setUmg(sysdbNode, "portvpim", new attrValue(portVpim));
		} catch (sysdbException ex6) {
			errCount++;
		}

		try {

			if (regID != null && regID.length() > 0) {
				ClientSysdbAccess.setUmg(sysdbNode, "reg-id", new attrValue(regID));
			} else {
				ClientSysdbAccess.setUmg(sysdbNode, "reg-id", sysdbAttrNullStrValue);
			}
		} catch (sysdbException ex7) {
			errCount++;
		}

		try {

			if (regPwd != null && regPwd.length() > 0) {
				ClientSysdbAccess.setUmg(sysdbNode, "reg-password", new attrValue(regPwd));
			} else {
				ClientSysdbAccess.setUmg(sysdbNode, "reg-password", sysdbAttrNullStrValue);
			}
		} catch (sysdbException ex8) {
			errCount++;
		}

		try {
			// A negative interval is stored as 0, and the field is changed too.
			if (retryIntervalMS < 0) { // sanity check
				retryIntervalMS = 0;
			}
			ClientSysdbAccess.setUmg(sysdbNode, "retry-interval-ms", new attrValue(retryIntervalMS));
		} catch (sysdbException ex9) {
			errCount++;
		}

		if (errCount > 0) {
			Debug.reportDebug(Thread.currentThread(), "SysdbNodeUmg.writeToSysdb()", errCount + " error(s) received");
			throw new IllegalStateException("The " + sysdbNode + " messaging gateway configuration was not saved");
		}
	} // writeToSysdb

	public void setToPrimary() {
		isPrimaryUMG = true;
		sysdbNode = "primary";
	}

	public void setToSecondary() {
		isPrimaryUMG = false;
		sysdbNode = "secondary";
	}

	/**
	 * Clears only the settings; the node choice and lLoc are kept, so a following writeToSysdb
	 * stores empty strings and defaults for the same node.
	 */
	public void resetUMG() {
		ipStd = null;
		ipHttp = null;
		ipVpim = null;
		portHttp = Constants.defaultHttpPort;
		portVpim = Constants.defaultVpimPort;
		umgID = null;
		regID = null;
		regPwd = null;
		retryIntervalMS = Constants.defaultUmgRegRetryIntervalMS; // 5 min
	}

	public void setUmgID(String id) {
		umgID = id;
	}

	public void setHttpIP(String ip) {
		ipHttp = ip;
	}

	public void setVpimIP(String ip) {
		ipVpim = ip;
	}

	public void setStdIP(String ip) {
		ipStd = ip;
	}

	public void setVpimPort(int i) {
		portVpim = i;
	}

	public void setHttpPort(int i) {
		portHttp = i;
	}

	public void setRegistrationID(String id) {
		regID = id;
	}

	public void setRegistrationPassword(String p) {
		regPwd = p;
	}

	/**
	 * The int is widened to long before multiplying so large minute counts do not overflow int
	 * arithmetic; a negative count becomes 0.
	 */
	public void setRetryIntervalInMin(int i) {
		if (i >= 0) {
			retryIntervalMS = (long) i * Constants.min2msFactor;
		} else {
			retryIntervalMS = 0;
		}
	}

	/* Getter Routines */
	public boolean isPrimary() {
		return isPrimaryUMG;
	}

	public String getUmgID() {
		return umgID;
	}

	public String getVpimIP() {
		return ipVpim;
	}

	public String getHttpIP() {
		return ipHttp;
	}

	public String getStdIP() {
		return ipStd;
	}

	public int getVpimPort() {
		return portVpim;
	}

	public int getHttpPort() {
		return portHttp;
	}

	public String getRegistrationID() {
		return regID;
	}

	public String getRegistrationPassword() {
		return regPwd;
	}

	/**
	 * Integer division drops any part of a minute, so an interval read from sysdb that is not a
	 * whole number of minutes rounds down here, while getRetryIntervalInMS keeps the exact value.
	 */
	public int getRetryIntervalInMin() {
		return (int) (retryIntervalMS / Constants.min2msFactor);
	}

	public long getRetryIntervalInMS() {
		return retryIntervalMS;
	}

	/**
	 * Only the standard address decides this; ports, the other addresses and the registration
	 * fields are not checked.
	 */
	public boolean isConfigured() {
		if (ipStd == null || ipStd.length() == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * True when the HTTP or VPIM address differs from the standard address, or either port differs
	 * from its default. Because equals is called on the HTTP and VPIM addresses, both must be
	 * non-null when this is called; a null standard address just compares as unequal.
	 */
	public boolean hasNatConfigured() {

		if (!getHttpIP().equals(getStdIP()) || !getVpimIP().equals(getStdIP()) || getHttpPort() != Constants.defaultHttpPort
				|| getVpimPort() != Constants.defaultVpimPort) {
			return true;
		}
		return false;
	}

	private static String getLocalLocation() {

		String retVal = null;
		try {
			AesopRemoteLocation loc = AesopLocationHelper.getLocalLocation();
			if (loc == null) {
				return null;
			}
			if (loc.isEnabled()) {
				retVal = loc.getId();
			}
		} catch (Exception ex) {
			Debug.reportError(Thread.currentThread(), "getLocalLocation()", ex);
		}

		return retVal;
	} // getLocalLocation

} // SysdbNodeUmg
