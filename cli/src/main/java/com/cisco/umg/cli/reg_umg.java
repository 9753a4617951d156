/*
 * Enables or disables gateway registration through the SysdbNodeRegister do-register flag;
 * exec_dereg requires this flag before it will act. nvgen emits a 'reg' line only while the flag
 * is set. Enabling first reads the default SysdbNodeUmg and then checks the local
 * AesopRemoteLocation. If that location is missing, disabled or has no domain, registration is
 * still turned on, but the result is code 2 with a warning that registration will fail. Disabling
 * clears the flag and deletes the remote_location rows of one type from the Aesop database.
 */
package com.cisco.umg.cli;

import com.cisco.aesop.cli.ConfigCommand;
import com.cisco.aesop.cli.Gram;
import com.cisco.aesop.cli.ModeState;
import com.cisco.aesop.cli.Response;
import com.cisco.aesop.cli.TtyDriver;
import com.cisco.aesop.cli.commands.nop;
import com.cisco.aesop.entity.location.AesopLocationHelper;
import com.cisco.aesop.entity.location.AesopRemoteLocation;
import com.cisco.umg.common.Debug;
import com.cisco.umg.common.SysdbNodeRegister;
import com.cisco.umg.common.SysdbNodeUmg;
import com.cisco.umg.common.Utils;

import java.io.IOException;
import java.util.List;

/**
* reg
*/
public class reg_umg implements ConfigCommand {
	// ----------------------------------------------------------------
	// standard
	// ----------------------------------------------------------------
	public final Object clone() {
		try {
			return super.clone();
		} catch(CloneNotSupportedException cnse) {
			cnse.printStackTrace();
			return new nop();
		}
	}

	// ----------------------------------------------------------------
	// nvgen
	// ----------------------------------------------------------------
	public Response nvgen(ModeState s, Gram g, List globals) {
		try {
			if( SysdbNodeRegister.isDoRegister() == false ) {
				return new Response(1);
			}

			StringBuffer buf = new StringBuffer(32);
			int i, size = globals.size();
			// Example: globals ['reg'] produces 'reg ' followed by a newline.
			for( i = 0; i < size; ++i ) {
				buf.append(globals.get(i));
				buf.append(" ");
			}
			buf.append("\n");

			return new Response(s, buf.toString(), 7, this.sortkey());
		}
		catch( Exception e ) {
			// Errors are logged through Debug and return a bare code 3, without the message.
			Debug.reportError(Thread.currentThread(), "reg_umg::nvgen()", e);
			return new Response(3);
		}
	}

	// ----------------------------------------------------------------
	// no eval
	// ----------------------------------------------------------------
	public Response noeval(ModeState s, Gram g, String pattern, List row, List margs, TtyDriver con) throws IOException {
		try {
			// The flag is cleared before the database delete. If the delete throws, registration
			// stays disabled while the user sees an internal error.
			SysdbNodeRegister.setDoRegister(false);
			Utils.updateAesopDB("delete from remote_location where type = '4096'");
			return new Response(1);
		}
		catch( Exception e ) {
			Debug.reportError(Thread.currentThread(), "reg_umg::noeval()", e);
			return new Response(3, "Internal error");
		}
	}

	// ----------------------------------------------------------------
	// eval
	// ----------------------------------------------------------------
	public Response eval(ModeState s, Gram g, List row, List margs, TtyDriver con) throws IOException {
		try {
			// Only a failure while creating or reading this node reaches the outer catch. That
			// catch sets registration to disabled and aborts.
			SysdbNodeUmg umg = new SysdbNodeUmg();
			umg.readFromSysdb();
			try {
				// Every path through this inner block sets the flag to true; the paths differ only
				// in the response code and warning text.
				AesopRemoteLocation aesop_location = AesopLocationHelper.getLocalLocation();
				if( aesop_location == null || aesop_location.isEnabled() == false ) {
					SysdbNodeRegister.setDoRegister(true);
					return new Response(2, "Entry accepted. However, local location is not configured/enabled.\nRegistration will fail");
				}
				String domain = aesop_location.getDomain();
				// A null or empty domain is treated as not configured.
				if( domain == null || domain.length() <= 0) {
					SysdbNodeRegister.setDoRegister(true);
					return new Response(2, "Entry accepted. However, local location email domain is not configured.\nRegistration will fail");
				}
				SysdbNodeRegister.setDoRegister(true);
				return new Response(1);
			}
			catch( Exception ae ) { 
				Debug.reportError(Thread.currentThread(), "reg_umg::eval()", ae);
				SysdbNodeRegister.setDoRegister(true);
				return new Response(2, "Entry accepted. However, local location is not configured.\nRegistration will fail");
			}
		}
		catch( Exception e ) {
			Debug.reportError(Thread.currentThread(), "reg_umg::eval()", e);
			// Here the flag is set to false, the opposite of every inner path.
			SysdbNodeRegister.setDoRegister(false);
			return new Response(3, "Abort. Internal error");
		}
	}

	// ----------------------------------------------------------------
	// sort key
	// ----------------------------------------------------------------
	public String sortkey() {
		return "umg zzzz a";
	}
}
