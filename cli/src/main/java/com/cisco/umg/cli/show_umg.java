/*
 * Prints the messaging gateway settings and registration state to the terminal as a CLI command.
 * eval builds the report in a StringBuffer: the auto-register flag, the remote lookup mode, then
 * one gateway node block for the primary and one for the secondary. dumpNodeToStringBuffer formats
 * a node, taking its registration data from SysdbNodeRegister for whichever slot the node is in.
 * The report is printed in two chunks, and the writer is closed whether or not an error occurs.
 */
package com.cisco.umg.cli;

import com.cisco.aesop.cli.Command;
import com.cisco.aesop.cli.Gram;
import com.cisco.aesop.cli.ModeState;
import com.cisco.aesop.cli.Response;
import com.cisco.aesop.cli.TtyDriver;
import com.cisco.aesop.cli.commands.nop;
import com.cisco.aesop.sysdb.attrType;
import com.cisco.umg.common.ClientSysdbAccess;
import com.cisco.umg.common.Constants;
import com.cisco.umg.common.SysdbNodeRegister;
import com.cisco.umg.common.SysdbNodeUmg;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class show_umg implements Command {
/**
 * Returns a copy of this command; if cloning is refused it prints the trace and hands back a nop
 * command instead.
 */
final public Object clone() {
	try {
		return super.clone();
	} catch (CloneNotSupportedException e) {
		e.printStackTrace();
		return new nop();
	}
}

private void dumpNodeToStringBuffer(SysdbNodeUmg node, StringBuffer sb) {
	long regStatus;
	boolean defRouteFlg = false;
	long regExpire = 0;
	Calendar t = null;

	// An unconfigured node gets a single status line, with no address, registration or retry
	// fields.
	if (!node.isConfigured()) {
		sb.append("\n\tStatus : Not Configured\n");
		return;
	}

	sb.append("\n\t"); sb.append(node.getStdIP());
	if (node.hasNatConfigured()) {
		sb.append("\n\t"); sb.append("nat http ");
		sb.append(node.getHttpIP()); sb.append(" ("); sb.append(node.getHttpPort());
		sb.append(")");
		sb.append("\n\t"); sb.append("nat vpim ");
		sb.append(node.getVpimIP()); sb.append(" ("); sb.append(node.getVpimPort());
		sb.append(")");
	}

	// Registration values are kept per slot, so isPrimary decides which set describes this node.
	if (node.isPrimary()) {
		regStatus = SysdbNodeRegister.getPrimaryRegistrationStatus();
		defRouteFlg = SysdbNodeRegister.getPrimaryDefaultRouteFlag();
		regExpire = SysdbNodeRegister.getPrimaryNextRegistrationMS();
	} else {
		regStatus = SysdbNodeRegister.getSecondaryRegistrationStatus();
		defRouteFlg = SysdbNodeRegister.getSecondaryDefaultRouteFlag();
		regExpire = SysdbNodeRegister.getSecondaryNextRegistrationMS();
	}

	// a positive status is the registration time in ms, otherwise a status code
	if (regStatus > 0) {
		t = Calendar.getInstance();
		t.setTime(new Date(regStatus));
		sb.append("\n\tStatus : Registered (");
		sb.append(t.getTime());
		sb.append(")");
		// The same Calendar is reused to format the expiration instant after the registration
		// time.
		t.setTime(new Date(regExpire));
		sb.append("\n\tReg-expiration : ");
		sb.append(t.getTime());
		sb.append("\n\tDefault route : ");
		if (defRouteFlg)
			sb.append("Enabled");
		else
			sb.append("Disabled");
	} else
		sb.append("\n\tStatus : " + Constants.getRegStatusString((int)regStatus));

	sb.append("\n\tLocation-id : ");
	sb.append(node.getUmgID());
	String registrationId = node.getRegistrationID();
	// A null id and an empty id both print as Not Configured.
	if (registrationId == null || registrationId.length() == 0)
        sb.append("\n\tReg-id : Not Configured");
	else {
    	sb.append("\n\tReg-id : ");
    	sb.append(registrationId);
	}
	
	// The password itself is never written to the output.
	sb.append("\n\tReg-password : ");
	sb.append("(Not displayed)");
	int retryInterval = node.getRetryIntervalInMin();
	// An interval of zero or less prints as Never Retry.
	if (retryInterval > 0) {
		sb.append("\n\tRetry-interval : ");
		sb.append(retryInterval);
		sb.append(" minute(s)\n");
	} else
		sb.append("\n\tRetry-interval : Never Retry\n");
}

private void dumpRemoteLookupToStringBuffer(StringBuffer sb) {
	sb.append("Remote directory lookup : ");
	try {
        // A negative flag means disabled and a flag equal to lookupEnabled means no prompt. Any
        // other non-negative value means the lookup is enabled with a prompt.
        int flag = ClientSysdbAccess.getUmg("lookup", "flag", attrType.INT32).int32();
        if (flag < 0)
        	sb.append("Disabled\n");
        else if (flag == Constants.lookupEnabled)
        	sb.append("Enabled (without TUI prompt)\n");
        else
        	sb.append("Enabled (with TUI prompt)\n");
    } catch (Exception e) {
    	// A failed read prints Unknown instead of aborting the whole command.
    	sb.append("Unknown (internal error)\n");
    }
}

public Response eval(ModeState state, Gram gram, List tokens, List words,
		TtyDriver driver) throws IOException {
	PrintWriter pw = null;
    try {
    	StringBuffer sb = new StringBuffer(256);
        pw = new PrintWriter(driver.getOutput());

        sb.append("Messaging gateways :\n\n");
        sb.append("AutoRegister to gateway(s) : ");
        if (SysdbNodeRegister.isDoRegister())
        	sb.append("Enabled\n");
        else
        	sb.append("Disabled\n");

        dumpRemoteLookupToStringBuffer(sb);
        // One node object serves both slots: it is read here as built, then switched with
        // setToSecondary and read again.
        SysdbNodeUmg umg = new SysdbNodeUmg(true);

        umg.readFromSysdb();
        sb.append("\nPrimary messaging gateway :");
        dumpNodeToStringBuffer(umg, sb);
        pw.println(sb);

        umg.setToSecondary();
        umg.readFromSysdb();
        // The buffer is cleared so the primary block is not printed a second time.
        sb.setLength(0);
        sb.append("Secondary messaging gateway :");
        dumpNodeToStringBuffer(umg, sb);

        pw.println(sb);
    } catch (Exception e) {
    	// Any exception gives response code 3 with its message, and text already printed stays on
    	// screen.
    	return new Response(3, e.getMessage());
    } finally {
		if (pw != null)
			pw.close();
    }

    // Code 1 is returned only when both blocks were printed without an exception.
    return new Response(1);
}

public String sortkey() {
	return "umg show";
}
}
