/*
 * Exec command that asks for a directory exchange by writing an exchange type to
 * SysdbNodeDirectory's trigger. It requires registration to be enabled and the trigger to still
 * hold Constants.xdrNone, meaning no exchange is pending; otherwise it refuses with a message.
 */
package com.cisco.umg.cli;

import com.cisco.aesop.cli.Command;
import com.cisco.aesop.cli.Gram;
import com.cisco.aesop.cli.ModeState;
import com.cisco.aesop.cli.Response;
import com.cisco.aesop.cli.TtyDriver;
import com.cisco.aesop.cli.commands.nop;
import com.cisco.umg.common.Constants;
import com.cisco.umg.common.SysdbNodeDirectory;
import com.cisco.umg.common.SysdbNodeRegister;

import java.io.IOException;
import java.util.List;

public class ExecTriggerXdd implements Command {
    public final Object clone() {
        try {
            return super.clone(); // shallow copy
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return new nop();
        }
    }

    public Response eval(ModeState ms, Gram gram, List tokens, List words, TtyDriver tty) throws IOException {
        try {
            if (SysdbNodeRegister.isDoRegister()) {
                if (SysdbNodeDirectory.getTriggerXdd() == Constants.xdrNone) {
                    // Word 3 is the exchange kind, matched case-insensitively against "update"
                    // (xdrUDR) and "full" (xdrFDR).
                    String typeString = (String) words.get(3);
                    typeString = typeString.toLowerCase();
                    // A word other than these two leaves xdrNone. That value is still written and
                    // code 1 returned, so the trigger stays free.
                    int type = Constants.xdrNone;
                    if ("update".equals(typeString)) { type = Constants.xdrUDR; }
                    else if ("full".equals(typeString)) { type = Constants.xdrFDR; }
                    SysdbNodeDirectory.setTriggerXdd(type);
                    return new Response(1);
                } else {
                    return new Response(3, "A directory exchange is already in progress.\n");
                }
            } else {
                return new Response(3, "Registration is not enabled.\n");
            }
        } catch (Exception e) {
            return new Response(3, "Exception caught in ExecTriggerXdd\n" + e.getMessage());
        }
    }

}
