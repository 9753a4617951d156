/* Stand-in for the CUE appliance (CLI API): not the product. See README "Stand-ins". */
package com.cisco.aesop.cli.commands;

import com.cisco.aesop.cli.Command;
import com.cisco.aesop.cli.Gram;
import com.cisco.aesop.cli.ModeState;
import com.cisco.aesop.cli.Response;
import com.cisco.aesop.cli.TtyDriver;

import java.util.List;

/** The command that does nothing */
public class nop implements Command {
	public Object clone() {
		return new nop();
	}

	public Response eval(ModeState ms, Gram gram, List tokens, List words, TtyDriver tty) {
		return new Response(1);
	}
}
