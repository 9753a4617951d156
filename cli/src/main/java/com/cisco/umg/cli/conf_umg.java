/*
 * Abstract base for the primary and secondary UMG commands. nvgen prints the id and standard IP of
 * a configured node. validateParameters checks the id and IP, asks before overwriting, and rejects
 * an id or IP already held by the other node. commitConfig stores the values, resets both NAT
 * pairs when the identity changed, and returns a umg_info mode state flagged for reregistration.
 * The changeOccurred field carries the decision from validateParameters to commitConfig, so these
 * must be called in that order on the same instance.
 */
package com.cisco.umg.cli;

import com.cisco.aesop.cli.ConfigCommand;
import com.cisco.aesop.cli.Gram;
import com.cisco.aesop.cli.ModeState;
import com.cisco.aesop.cli.Response;
import com.cisco.aesop.cli.TtyDriver;
import com.cisco.aesop.cli.commands.nop;
import com.cisco.umg.common.Constants;
import com.cisco.umg.common.SysdbNodeUmg;
import com.cisco.umg.common.Utils;

import java.io.IOException;
import java.util.List;

public abstract class conf_umg implements ConfigCommand {

    /**
     * Instance state shared between validateParameters and commitConfig; a shallow clone copies
     * its current value.
     */
    boolean changeOccurred = false; // flag to indicate if there is any changes

    public final Object clone() {
        try {
            return super.clone(); // shallow copy
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return new nop();
        }
    }

    public Response nvgen(ModeState ms, Gram gram, List tokens) {
        try {
            SysdbNodeUmg sysdb = getUmgSysdbNode();
            sysdb.readFromSysdb(true);
            if (sysdb.isConfigured()) {
                String str = makeConfigString(tokens, sysdb);
                UmgConfigState umgConfigState = getUmgConfigState(ms, gram);
                return new Response(umgConfigState, str, 7, sortkey());
            } else {
                // A node that is not configured yields a code 1 response with a message instead of
                // a config line.
                return new Response(1, "Not configured");
            }
        } catch (Exception e) {
            return new Response(3, e.getMessage());
        }
    }

    private String makeConfigString(List tokens, SysdbNodeUmg sysdb) {
        StringBuffer buffer = new StringBuffer(1<<7);
        buffer.append(tokens.get(0));
        buffer.append(" ");
        buffer.append(tokens.get(1));
        buffer.append(" ");
        buffer.append(sysdb.getUmgID());
        buffer.append(" ");
        buffer.append(sysdb.getStdIP());
        return buffer.toString();
    }
    
    public abstract UmgConfigState getUmgConfigState(ModeState ms, Gram gram);

    public abstract SysdbNodeUmg getUmgSysdbNode();

    public abstract Response noeval(ModeState ms, Gram gram, String modifiers, List tokens, List words, TtyDriver tty) throws IOException;

    public abstract Response eval(ModeState ms, Gram gram, List tokens, List words, TtyDriver tty) throws IOException;

    public abstract String sortkey();
    
    public abstract String getTypeString();
    
    protected String getIdString(List tokens) {
        return (String)tokens.get(2);
    }

    protected String getIPAddressString(List tokens) {
        return (String)tokens.get(3);
    }

    /**
     * Returns null when the input is acceptable. Otherwise it returns the response to send back,
     * and changeOccurred is then false.
     */
    protected Response validateParameters(List tokens, SysdbNodeUmg sysdb, SysdbNodeUmg anotherSysdb, TtyDriver tty) throws Exception {
        String strID = getIdString(tokens);
        // Ids longer than 10 characters, such as "12345678901", are rejected.
        if (strID.length() > 10) {
            return new Response(3, "Invalid UMG id");
        }
        String strIPaddr = getIPAddressString(tokens);
        // The result is not used, so this call can reject an address only by throwing, and the
        // exception then reaches the caller's catch.
        Utils.validateIPv4Address(strIPaddr);

        // Reset on every call so that a value left over from an earlier use of this instance
        // cannot reach commitConfig.
        changeOccurred = false;
        if (!sysdb.isConfigured()) {
            changeOccurred = true;
        } else {
            // Comparison ignores case. Re-entering the same id and IP skips the prompt and leaves
            // changeOccurred false, so existing NAT settings are kept.
            if (!sysdb.getUmgID().equalsIgnoreCase(strID) || !sysdb.getStdIP().equalsIgnoreCase(strIPaddr)) {
                String input = tty.askuser("WARNING: " + getTypeString() + " messaging gateway has been configured differently.\nDo" 
                               + " you wish to overwrite the id/ip/port [n]: ", true).toLowerCase();
                if (input.startsWith("y")) {
                    changeOccurred = true;
                } else {
                    return new Response(1, "Abort");
                }
            }
        }
        // The other node is checked even after the user has confirmed an overwrite, and a conflict
        // cancels the pending change.
        if (anotherSysdb.isConfigured()) {
            if (anotherSysdb.getUmgID().equalsIgnoreCase(strID)) {
                changeOccurred = false;
                return new Response(3, "Unable to assign messaging gateway id " + strID + " as it has already been assigned");
            } else if (anotherSysdb.getStdIP().equalsIgnoreCase(strIPaddr) && !anotherSysdb.hasNatConfigured()) {
                changeOccurred = false;
                return new Response(3, "Unable to assign " + strIPaddr + " as it is already been assigned without NAT");
            }
        }
        return null;
    }

    /**
     * Always writes the id and standard IP. Both NAT pairs are reset to the new IP and the default
     * ports only when changeOccurred is set, meaning a first configuration or a confirmed
     * overwrite.
     */
    protected UmgConfigState commitConfig(ModeState ms, Gram gram, List tokens, SysdbNodeUmg sysdb) {
        sysdb.setUmgID(getIdString(tokens));
        sysdb.setStdIP(getIPAddressString(tokens));

        if (changeOccurred) {
            sysdb.setHttpIP(getIPAddressString(tokens));
            sysdb.setVpimIP(getIPAddressString(tokens));
            sysdb.setHttpPort(Constants.defaultHttpPort);
            sysdb.setVpimPort(Constants.defaultVpimPort);
        }
        sysdb.writeToSysdb();
        UmgConfigState umgConfigState = null;
        // The new mode state follows the node's own primary flag, which in ConfUmgSecondary is the
        // reused object switched to secondary.
        if (sysdb.isPrimary()) {
            umgConfigState = new UmgConfigState(ms, gram.getMode("umg_info"), true);
        } else {
            umgConfigState = new UmgConfigState(ms, gram.getMode("umg_info"), false);
        }
        // Only flag if reregistration needed
        if (changeOccurred) {
            umgConfigState.flagReregistration();
        }
        return umgConfigState;
    }
}
