/*
 * The configuration command for the primary UMG, supplying conf_umg with a primary node and a
 * primary mode state. eval reads both nodes and validates the input with the primary as the target
 * and the secondary as the node to check against, then commits. noeval removes the primary and,
 * after confirmation, promotes a configured secondary into its place. Both removal paths then set
 * the registration suspend time to now plus REREGISTRATION_PAUSE.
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

public class ConfUmgPrimary extends conf_umg implements ConfigCommand {

    /**
     * Enters the umg_info mode with the primary flag set.
     */
    public UmgConfigState getUmgConfigState(ModeState ms, Gram gram) {
        return new UmgConfigState(ms, gram.getMode("umg_info"), true);
    }

    public SysdbNodeUmg getUmgSysdbNode() {
        return new SysdbNodeUmg(true);
    }

    public Response noeval(ModeState ms, Gram gram, String modifiers, List tokens, List words, TtyDriver tty) throws IOException {
        try {
            // check if the secondary one is configured
            SysdbNodeUmg sysdb = new SysdbNodeUmg(false);
            sysdb.readFromSysdb();
            if (sysdb.isConfigured()) {
                // Only an answer starting with "y" (case-insensitive) proceeds. Any other answer,
                // including an empty one, aborts without changes.
                String input = tty.askuser("WARNING: Removing the primary messaging gateway will move the secondary messaging gateway to the primary.\n" +
                               "Do you wish to continue [n]: ", true).toLowerCase();
                if (input.startsWith("y")) {
                    // The secondary's loaded data is first written under the primary slot. The
                    // same object is then switched back, reset and written, which clears the
                    // secondary slot. Swapping this order would clear the data before it was
                    // copied.
                    sysdb.setToPrimary();
                    sysdb.writeToSysdb();

                    // reset UMG
                    sysdb.setToSecondary();
                    sysdb.resetUMG();
                    sysdb.writeToSysdb();
                    SysdbNodeRegister.setSuspend(System.currentTimeMillis() + Constants.REREGISTRATION_PAUSE);
                    return new Response(1, "Secondary messaging gateway becomes the primary. Registration may take a while to complete.");
                } else {
                    return new Response(1, "Abort");
                }
            } else { // No secondary found. No need for reconfirm
                // The object was read as the secondary but holds nothing configured. Switching it
                // to primary and writing its reset state clears the primary slot.
                sysdb.setToPrimary();
                sysdb.resetUMG();
                sysdb.writeToSysdb();
                SysdbNodeRegister.setSuspend(System.currentTimeMillis() + Constants.REREGISTRATION_PAUSE);
                return new Response(1);
            }
        } catch (Exception e) {
            return new Response(3, e.getMessage());
        }
    }

    public Response eval(ModeState ms, Gram gram, List tokens, List words, TtyDriver tty) throws IOException {
        try {
            SysdbNodeUmg umgA = new SysdbNodeUmg(true);
            umgA.readFromSysdb();

            SysdbNodeUmg umgB = new SysdbNodeUmg(false);
            umgB.readFromSysdb();

            // A non-null result is an abort or error response and ends the command before any
            // write.
            Response r = validateParameters(tokens, umgA, umgB, tty);
            if (r != null) return r;
            // The UmgConfigState returned by commitConfig is wrapped in the response.
            return new Response(commitConfig(ms, gram, tokens, umgA));
        } catch (Exception e) {
            return new Response(3, e.getMessage());
        }
    }

    public String getTypeString() {
        return "primary";
    }

    public String sortkey() {
        return "umg primary 0";
    }

}
