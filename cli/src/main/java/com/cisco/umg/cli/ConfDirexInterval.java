/*
 * Handles the config command for the Direx interval, which SysdbNodeDirectory stores. eval takes
 * the value at token 4, accepts only 1 to 120, and writes it only when it differs from the stored
 * value. noeval puts back Constants.defaultDirexInterval. nvgen prints a config line only while
 * the stored value differs from that default. Any exception becomes a code 3 response that carries
 * the exception message.
 */
package com.cisco.umg.cli;

import com.cisco.aesop.cli.ConfigCommand;
import com.cisco.aesop.cli.Gram;
import com.cisco.aesop.cli.ModeState;
import com.cisco.aesop.cli.Response;
import com.cisco.aesop.cli.TtyDriver;
import com.cisco.aesop.cli.commands.nop;
import com.cisco.umg.common.Constants;
import com.cisco.umg.common.SysdbNodeDirectory;

import java.io.IOException;
import java.util.List;

public class ConfDirexInterval implements ConfigCommand {
    /**
     * Returns a shallow copy of the command, or a nop command if cloning is refused.
     */
    public final Object clone() {
        try {
            return super.clone(); // shallow copy
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return new nop();
        }
    }

    /**
     * Rebuilds the command line from every token except the last, then appends the stored value.
     * For example, with four tokens t0 t1 t2 t3 and a stored 45, the output is "t0 t1 t2 45\n".
     * When the value equals the default, a plain code 1 response is returned and no line is
     * printed.
     */
    public Response nvgen(ModeState ms, Gram gram, List tokens) {
        try {
            int config = SysdbNodeDirectory.getDirexInterval();
            if (config != Constants.defaultDirexInterval) {
                StringBuffer buffer = new StringBuffer(64);
                for (int idx = 0; idx < tokens.size() - 1; idx++) {
                    buffer.append(tokens.get(idx));
                    buffer.append(" ");
                }
                buffer.append(config+"\n");
                return new Response(ms, buffer.toString(), 7, sortkey());
            }
            return new Response(1);
        } catch (Exception e) {
            return new Response(3, e.getMessage());
        }
    }

    public Response noeval(ModeState ms, Gram gram, String modifiers, List tokens, List words, TtyDriver tty) throws IOException {
        try {
            // The value is read first so that nothing is written when it is already the default.
            if (SysdbNodeDirectory.getDirexInterval() != Constants.defaultDirexInterval) {
                SysdbNodeDirectory.setDirexInterval(Constants.defaultDirexInterval);
            }
        } catch (Exception e) {
            return new Response(3, e.getMessage());
        }
        return new Response(1);
    }

    public Response eval(ModeState ms, Gram gram, List tokens, List words, TtyDriver tty) throws IOException {
        String min = null;
        try {
            min = (String)tokens.get(4);
            // A length check before parsing rejects values such as "1000" at once, but it also
            // rejects "0120" even though 120 is in range. Non-numeric text makes parseInt throw,
            // and the catch returns that message.
            if (min.length() > 3) {
                return new Response(3, "Interval out of range.\n");
            }
            int newValue = Integer.parseInt(min);
            if ((newValue < 1) || (newValue > 120)) {
                return new Response(3, "Interval out of range.\n");
            }
            if (SysdbNodeDirectory.getDirexInterval() != newValue) {
                SysdbNodeDirectory.setDirexInterval(newValue);
            }
        } catch (Exception e) {
            return new Response(3, e.getMessage());
        }
        return new Response(1);
    }


    /**
     * Sort key that nvgen attaches to its output line.
     */
    public String sortkey() {
        return "umg zzzz d";
    }

}
