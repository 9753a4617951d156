/*
 * Shared logic for the NAT IP and port commands of one UMG node, with subclasses choosing which
 * pair, HTTP or VPIM, is read and written through the abstract hooks. The ModeState passed in must
 * be a UmgConfigState, which gives the node being edited. eval and noeval follow the same steps:
 * read the node, change the pair, write it back, flag reregistration, then check whether the new
 * pair collides with other pairs. nvgen prints the pair only when it differs from the standard IP
 * or from the default port.
 */
package com.cisco.umg.cli;

import com.cisco.aesop.cli.ConfigCommand;
import com.cisco.aesop.cli.Gram;
import com.cisco.aesop.cli.ModeState;
import com.cisco.aesop.cli.Response;
import com.cisco.aesop.cli.TtyDriver;
import com.cisco.aesop.cli.commands.nop;
import com.cisco.umg.common.SysdbNodeUmg;

import java.io.IOException;
import java.util.List;

public abstract class ConfUmgNat implements ConfigCommand {
    public final Object clone() {
        try {
            return super.clone(); // shallow copy
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return new nop();
        }
    }

    /**
     * Token 2 is the NAT IP and token 3 is the port. Ports longer than five characters or above
     * 65535 are rejected before anything is read or written.
     */
    public Response eval(ModeState ms, Gram gram, List tokens, List words, TtyDriver tty) throws IOException {
        try {
            String natIpAddress = (String)tokens.get(2);
            String natPort      = (String)tokens.get(3);
            if (natPort.length() > 5) {
                return new Response(3, "Invalid port number");
            }
            int natPortInt = Integer.parseInt(natPort);
            if (natPortInt > 65535) {
                return new Response(3, "Invalid port number");
            }
            UmgConfigState umgconfigstate = (UmgConfigState) ms;
            SysdbNodeUmg sdb = umgconfigstate.getUmgSysdbNode();
            // The stored node is read before the change, so only the NAT pair differs from what is
            // stored when the node is written back.
            sdb.readFromSysdb();
            setNatIpPort(sdb, natIpAddress, natPortInt);
            sdb.writeToSysdb();
            umgconfigstate.flagReregistration();
            // The write has already happened at this point, so a match found by the check only
            // turns the result into a code 2 message and does not undo the change.
            return testConfigAndRespond(sdb);
        } catch (Exception e) {
            return new Response(3, e.getMessage());
        }
    }

    /**
     * Checks run in order and the first match wins. First this node's HTTP pair is compared with
     * its own VPIM pair. Then, only if the opposite node is configured, four cross checks compare
     * this node's HTTP and VPIM pairs with the other node's VPIM and HTTP pairs. If nothing
     * matches, the response is code 1.
     */
    private Response testConfigAndRespond(SysdbNodeUmg sdb) {
        String httpip   = sdb.getHttpIP();
        int httpport    = sdb.getHttpPort();
   
        if (httpip.equals(sdb.getVpimIP()) && httpport == sdb.getVpimPort()) {
            return new Response(2, "HTTP and VPIM NAT settings match");
        }
        /*
         * Check against that of the other UMG.
         */
        SysdbNodeUmg sdb2 = new SysdbNodeUmg(!sdb.isPrimary());
        // The opposite node is a fresh object (primary flag negated) read from sysdb, so it
        // reflects stored data and not any in-memory state.
        sdb2.readFromSysdb();
        if (sdb2.isConfigured() ) {
            if (httpip.equals(sdb2.getVpimIP()) && httpport == sdb2.getVpimPort()) {
                return new Response(2, "This UMG HTTP NAT settings match other UMG VPIM NAT");
            }
            if (httpip.equals(sdb2.getHttpIP()) && httpport == sdb2.getHttpPort()) {
                return new Response(2, "This UMG HTTP NAT settings match other UMG HTTP NAT");
            }
            String vpimip    = sdb.getVpimIP();
            int vpimport = sdb.getVpimPort();

            if (vpimip.equals(sdb2.getVpimIP()) && vpimport == sdb2.getVpimPort()) {
                return new Response(2, "This UMG VPIM NAT settings match other UMG VPIM NAT");
            }
            if (vpimip.equals(sdb2.getHttpIP()) && vpimport == sdb2.getHttpPort()) {
                return new Response(2, "This UMG VPIM NAT settings match other UMG HTTP NAT");
            }
        }
        return new Response(1);
    }

    /**
     * Writes the given IP and port into the subclass's pair on the node; eval calls it between the
     * read and the write.
     */
    protected abstract void setNatIpPort(SysdbNodeUmg sdb, String natip, int natport);

    public Response noeval(ModeState ms, Gram gram, String modifiers, List tokens, List words, TtyDriver tty) throws IOException {
        try {
            UmgConfigState umgconfigstate = (UmgConfigState) ms;
            SysdbNodeUmg sdb = umgconfigstate.getUmgSysdbNode();
            sdb.readFromSysdb();
            // Resets the pair to the standard IP and the default port, which makes natIsEnabled
            // false, so nvgen then prints nothing.
            setNatDefault(sdb);
            sdb.writeToSysdb();
            umgconfigstate.flagReregistration();
            return testConfigAndRespond(sdb);
        } catch (Exception e) {
            return new Response(3, e.getMessage());
        }
    }

    protected abstract void setNatDefault(SysdbNodeUmg sdb);

    /**
     * The keyword, such as "http", used in both the nvgen line and the sort key.
     */
    protected abstract String getNatTypeString();

    public Response nvgen(ModeState ms, Gram gram, List tokens) {
        try {
            UmgConfigState umgconfigstate = (UmgConfigState) ms;
            SysdbNodeUmg sdb = umgconfigstate.getUmgSysdbNode();
            sdb.readFromSysdb();

            String standardip = sdb.getStdIP();
            String natip      = getNatIP(sdb);
            int natport       = getNatPort(sdb);
            if (natIsEnabled(standardip, natip, natport)) {
                String output = getConfigString(tokens, natip, natport);
                return new Response(ms, output, 7, sortkey(umgconfigstate.getTypeString()));
            } else {
                return new Response(1);
            }
        } catch (Exception e) {
            return new Response(3, e.getMessage());
        }
    }

    private String getConfigString(List tokens, String natip, int natport) {
        StringBuffer output = new StringBuffer(180);
        output.append(" " + tokens.get(0) + " ");
        output.append(getNatTypeString());
        output.append(" " + natip + " " + natport);
        return output.toString();
    }

    private boolean natIsEnabled(String standardip, String natip, int natport) {
        return (!standardip.equals(natip) || natport != getPortDefault());
    }

    protected abstract int getPortDefault();

    protected abstract String getNatIP(SysdbNodeUmg sdb);

    protected abstract int getNatPort(SysdbNodeUmg sdb);

    /**
     * For example, "umg primary 1 nat http". The "1" places these lines after conf_umg's "umg
     * primary 0" line for the same node.
     */
    public String sortkey(String umgTypeString) {
        return "umg " + umgTypeString + " 1 nat " + getNatTypeString();
    }
}
