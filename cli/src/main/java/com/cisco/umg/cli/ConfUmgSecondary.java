/*
 * The configuration command for the secondary UMG, supplying conf_umg with a secondary node and a
 * secondary mode state. eval refuses to run until the primary is configured, then validates the
 * input against the primary and commits. noeval clears the secondary slot and pauses registration
 * for REREGISTRATION_PAUSE.
 */
package com.cisco.umg.cli;

import com.cisco.aesop.cli.ConfigCommand;
import com.cisco.aesop.cli.Gram;
import com.cisco.aesop.cli.ModeState;
import com.cisco.aesop.cli.Response;
import com.cisco.aesop.cli.TtyDriver;
import com.cisco.umg.common.Constants;
import com.cisco.umg.common.SysdbNodeRegister;
import com.cisco.umg.common.SysdbNodeUmg;

import java.io.IOException;
import java.util.List;

public class ConfUmgSecondary extends conf_umg implements ConfigCommand {

    public UmgConfigState getUmgConfigState(ModeState ms, Gram gram) {
        return new UmgConfigState(ms, gram.getMode("umg_info"), false);
    }

    public SysdbNodeUmg getUmgSysdbNode() {
        return new SysdbNodeUmg(false);
    }

    public Response noeval(ModeState ms, Gram gram, String modifiers, List tokens, List words, TtyDriver tty) throws IOException {
        try {
            // The node is reset and written without being read first, so all stored secondary data
            // is overwritten.
            SysdbNodeUmg sysdb = new SysdbNodeUmg(false);
            sysdb.resetUMG();
            sysdb.writeToSysdb();
            SysdbNodeRegister.setSuspend(System.currentTimeMillis() + Constants.REREGISTRATION_PAUSE);
            return new Response(1);
        } catch (Exception e) {
            return new Response(3, e.getMessage());
        }
    }

    public Response eval(ModeState ms, Gram gram, List tokens, List words, TtyDriver tty) throws IOException {
        try {
            SysdbNodeUmg umgA = new SysdbNodeUmg(true);
            umgA.readFromSysdb();
            if (!umgA.isConfigured()) {
                return new Response(3, "Primary messaging gateway needs to be configured first");
            }
            // umgA is reused: after being switched and read again it holds the secondary's data
            // and becomes the target of the commit. umgB is a fresh primary node used for the
            // duplicate checks.
            umgA.setToSecondary();
            umgA.readFromSysdb();

            SysdbNodeUmg umgB = new SysdbNodeUmg(true);
            umgB.readFromSysdb();
            Response r = validateParameters(tokens, umgA, umgB, tty);
            if (r != null) return r;
            return new Response(commitConfig(ms, gram, tokens, umgA));
        } catch (Exception e) {
            return new Response(3, e.getMessage());
        } 
    }

    public String getTypeString() {
        return "secondary";
    }

    public String sortkey() {
        return "umg secondary 0";
    }

}
