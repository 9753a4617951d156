/*
 * Exec command that, while SysdbNodeRegister reports registration enabled, sets the suspend time
 * to 1L and returns code 1. Otherwise it returns an error.
 */
package com.cisco.umg.cli;

import com.cisco.aesop.cli.Command;
import com.cisco.aesop.cli.Gram;
import com.cisco.aesop.cli.ModeState;
import com.cisco.aesop.cli.Response;
import com.cisco.aesop.cli.TtyDriver;
import com.cisco.aesop.cli.commands.nop;
import com.cisco.umg.common.SysdbNodeRegister;

import java.io.IOException;
import java.util.List;

public class ExecRegister implements Command {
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
                // This replaces any now-plus-pause value set by the configuration commands with an
                // instant long past.
                SysdbNodeRegister.setSuspend(1L);
                return new Response(1);
            }
        } catch (Exception e) {
            return new Response(3, "Exception caught in ExecRegister\n" + e.getMessage());
        }
        // Reached only when isDoRegister is false. An exception returns its own message instead.
        return new Response(3, "Registration is not enabled");
    }

}
