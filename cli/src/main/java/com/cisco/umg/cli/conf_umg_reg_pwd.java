/*
 * Sets or clears the gateway registration username and password on the SysdbNodeUmg that the
 * UmgConfigState mode state hands out. Both eval and noeval first read the node from sysdb, then
 * change the two fields, then write the node back, so the node's other fields are kept. The
 * setting path also calls flagReregistration on that state, and end_umg.eval later checks it
 * through reregisterNeeded. nvgen writes nothing for this command; conf_umg_reg_pwd_hidden.nvgen
 * writes out the stored pair in encoded form.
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

/**
 * [no] user username pwd password
 */

public class conf_umg_reg_pwd implements ConfigCommand
{
	// --------------------------------------------------------------------------------
	// standard
	// --------------------------------------------------------------------------------
	public final Object clone() {
		// If cloning is refused, the stack trace is printed and a new nop command is returned in
		// place of a copy.
		try {
			return super.clone();
		} catch(CloneNotSupportedException cnse) {
			cnse.printStackTrace();
			return new nop();
		}
	}

	// --------------------------------------------------------------------------------
	// nvgen
	// --------------------------------------------------------------------------------
	public Response nvgen(ModeState s, Gram g, List globals)
	{
		// Emits no configuration text, so the clear-text password is not written out by this
		// command.
		return new Response(1);
	}

	// --------------------------------------------------------------------------------
	// execute
	// --------------------------------------------------------------------------------
	public Response noeval(ModeState s, Gram g, String pattern, List row, List margs, TtyDriver con) throws IOException
	{
		try {
			// The 'no' form stores empty strings rather than removing the fields.
			// conf_umg_reg_pwd_hidden.nvgen then sees an empty password and emits no line.
			UmgConfigState state = (UmgConfigState)s;
			SysdbNodeUmg umg = state.getUmgSysdbNode();
			umg.readFromSysdb();
			umg.setRegistrationID("");
			umg.setRegistrationPassword("");
			umg.writeToSysdb();
			return new Response(1);
		}
		catch( Exception e ) {
			// Any failure returns code 3 with the exception's message, including a mode state that
			// is not a UmgConfigState.
			return new Response(3, e.getMessage());
		}
	}

	// --------------------------------------------------------------------------------
	// execute - user ## pwd
	// --------------------------------------------------------------------------------
	public Response eval(ModeState s, Gram g, List row, List margs, TtyDriver con) throws IOException
	{
		try {
			// Words are taken by fixed position in the row. A row that is too short throws, and
			// the catch below reports it.
			String username = (String)row.get(1);
			String password	= (String)row.get(4);
			// Each value may have at most 16 characters. A 16-character name passes, while a
			// 17-character name is rejected before sysdb is touched.
			if( username.length() > 16 || password.length() > 16)
				return new Response(3, "username and password should not be longer than 16 characters");
			setUsernamePassword(s, username, password);
			return new Response(1);
		}
		catch( Exception e ) {
			return new Response(3, e.getMessage());
		}
	}

	// --------------------------------------------------------------------------------
	// helper
	// --------------------------------------------------------------------------------
	private void setUsernamePassword(ModeState s, String username, String password)
	{
		// Does a read-modify-write of the node, then flags the state so that end_umg starts a
		// re-registration pause when the mode is left.
		UmgConfigState state = (UmgConfigState)s;
		SysdbNodeUmg umg = state.getUmgSysdbNode();
		umg.readFromSysdb();
		umg.setRegistrationID(username);
		umg.setRegistrationPassword(password);
		umg.writeToSysdb();
		state.flagReregistration();
	}

	// --------------------------------------------------------------------------------
	// sort key
	// --------------------------------------------------------------------------------
	public String sortkey() {
		return "umg 1 pwd";
	}
}
