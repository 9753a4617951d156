/*
 * Writes and accepts the registration credentials as an Encode string, so the configuration line
 * carries an encoded value instead of the clear password. nvgen reads the node through
 * UmgConfigState and builds a 'user <id> hidden "<encoded>"' line. eval decodes such a string,
 * checks that the ID inside it matches the typed username, and then stores the pair. It uses the
 * same read-modify-write and re-registration flag as conf_umg_reg_pwd. The 'no' form changes
 * nothing.
 */
package com.cisco.umg.cli;

import com.cisco.aesop.cli.ConfigCommand;
import com.cisco.aesop.cli.Gram;
import com.cisco.aesop.cli.ModeState;
import com.cisco.aesop.cli.Response;
import com.cisco.aesop.cli.TtyDriver;
import com.cisco.aesop.cli.commands.nop;
import com.cisco.aesop.util.Encode;
import com.cisco.umg.common.SysdbNodeUmg;

import java.io.IOException;
import java.util.List;

/**
 * user username hidden password
 */

public class conf_umg_reg_pwd_hidden implements ConfigCommand
{
	// --------------------------------------------------------------------------------
	// standard
	// --------------------------------------------------------------------------------
	public final Object clone() {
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
		try {
			UmgConfigState state = (UmgConfigState)s;
			SysdbNodeUmg umg = state.getUmgSysdbNode();
			umg.readFromSysdb();
			String uid = umg.getRegistrationID();
			String pwd = umg.getRegistrationPassword();
			// A null or empty password means there is no pair to save, so no line is generated.
			// This is the case after conf_umg_reg_pwd's 'no' form has blanked the fields.
			if( pwd == null || pwd.length() <= 0)
				return new Response(1);
			// Both the ID and the password go into the encoder. eval later gets the ID back out of
			// the encoded text and compares it with the typed username.
			Encode code = new Encode(uid, pwd);
			// command line
			StringBuffer buf = new StringBuffer(180);
			buf.append(" " + globals.get(0) + " ");		// user
			buf.append(uid);									// username
			buf.append(" " + globals.get(2) + " " + globals.get(3) + " \"");	// hidden password
			buf.append(code.Encrypt());
			buf.append("\"");
			// response
			return new Response(s, buf.toString(), 7, this.sortkey(state.getTypeString()));
		}
		catch( Exception e ) {
			// A failed read or a non-UmgConfigState mode state is reported as code 3 with the
			// exception's message.
			return new Response(3, e.getMessage());
		}
	}

	// --------------------------------------------------------------------------------
	// execute
	// --------------------------------------------------------------------------------
	public Response noeval(ModeState s, Gram g, String pattern, List row, List margs, TtyDriver con) throws IOException
	{
		 // Makes no change; it only returns code 1 with a message.
		 return new Response(1, "Do not use this command");
	}

	// --------------------------------------------------------------------------------
	// execute - user username hidden ##
	// --------------------------------------------------------------------------------
	public Response eval(ModeState s, Gram g, List row, List margs, TtyDriver con) throws IOException
	{
		try {
			String username = (String)row.get(1);
			// Word 4 is the encoded string, in the form nvgen produces with Encrypt.
			String ci		= (String)row.get(4);
			// Decoding a malformed string can throw NumberFormatException, which is reported below
			// as an invalid hidden password. Any other failure goes to the generic catch.
			Encode code = new Encode(ci);
			String uid = code.getUid();
			String pwd = code.getPassword();
			// The decoded ID must equal the typed username, so an encoded value paired with a
			// different name is refused and nothing is stored.
			if (!uid.equals(username)) {
				return new Response(3, "Encrypted password incorrect");
			}
			
			setUsernamePassword(s, uid, pwd);
			return new Response(1);
		}
		catch( NumberFormatException e ) {
			return new Response(3, "Not a valid hidden password");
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
	public String sortkey(String type) {
		// The gateway type is part of the key, so primary and secondary lines get different keys,
		// for example 'umg primary 1 pwd_hidden'.
		return "umg " + type + " 1 pwd_hidden";
	}
}
