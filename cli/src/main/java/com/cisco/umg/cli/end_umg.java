/*
 * Leaves the gateway configuration mode by popping the mode state. On the way out it starts a
 * re-registration pause if a credential command asked for one. eval checks reregisterNeeded on the
 * UmgConfigState; conf_umg_reg_pwd and conf_umg_reg_pwd_hidden set this through
 * flagReregistration. If it is set, eval stores a suspend time in SysdbNodeRegister. nvgen emits
 * the closing 'end' line for the mode, keyed by gateway type.
 */
package com.cisco.umg.cli;

import com.cisco.aesop.cli.ConfigCommand;
import com.cisco.aesop.cli.Gram;
import com.cisco.aesop.cli.ModeState;
import com.cisco.aesop.cli.Response;
import com.cisco.aesop.cli.TtyDriver;
import com.cisco.umg.common.Constants;
import com.cisco.umg.common.SysdbNodeRegister;

import java.io.IOException;
import java.util.List;

/** 
 * end
 */
public class end_umg implements ConfigCommand {

	public final Object clone()
	{
		try {
			return super.clone();
		} catch(CloneNotSupportedException cnse) {
			cnse.printStackTrace();
			// Unlike the other commands, a failed clone returns this same instance.
			return this;
		}
	}

	// --------------------------------------------------------------------------------
	// nvgen
	// --------------------------------------------------------------------------------
	public Response nvgen(ModeState s, Gram g, List globals)
	{
		try {
			// must have 2 words
			if( globals.get(0).equals("end") && globals.size() == 2 ) {
				// command line
				StringBuffer buf = new StringBuffer(60);
				for( int i = 0; i < globals.size(); ++i ) {
					buf.append(" ");
					buf.append(globals.get(i));
				}
				// response
				String type;
				if (((UmgConfigState)s).isPrimary()) {
					type = "primary";
				} else {
					type = "secondary";
				}
				// s.pop() is passed instead of s, so the popped state goes with the emitted line.
				return new Response(s.pop(), buf.toString(), 7, this.sortkey(type));
			}
			// Any other shape of globals produces no line.
			return new Response(1);
		}
		catch( Exception e ) {
			return new Response(3, e.getMessage());
		}
	}

	// --------------------------------------------------------------------------------
	// execute
	// --------------------------------------------------------------------------------
	public Response eval(ModeState s, Gram g, List row, List margs, TtyDriver con) throws IOException
	{
		UmgConfigState state = (UmgConfigState)s;
		if( state.reregisterNeeded() ) {
			// suspend for 30 seconds from now
			SysdbNodeRegister.setSuspend(System.currentTimeMillis() + Constants.REREGISTRATION_PAUSE); 
			// The message is printed only when the pause was set; the pop below happens in both
			// cases.
			con.print("Changes made. Re-registration may take a while to complete\n");
		}
		// pop anyway
		return new Response(state.pop());
	}

	// --------------------------------------------------------------------------------
	// noeval
	// --------------------------------------------------------------------------------
	public Response noeval(ModeState s, Gram g, String pattern, List row, List margs, TtyDriver con) throws IOException
	{
		// 'no end' does nothing and stays in the mode.
		return new Response(1);
	}

	// --------------------------------------------------------------------------------
	// sort key
	// --------------------------------------------------------------------------------
	public String sortkey(String type) {
		// 'zzzz' compares after 'pwd_hidden' and 'retry' in string order, so it is the last of
		// this type's keys.
		return "umg " + type + " 1 zzzz";
	}
}
