/*
 * Asks for a network location lookup by writing the given location number to the 'location'
 * attribute of the sysdb 'lookup' node under /sw/apps/umg. Each call opens a sysdb handle and
 * releases it in a finally block, so the handle is freed whether the write works or fails. An
 * error while releasing is ignored, so it cannot replace the result already chosen.
 */
package com.cisco.umg.cli;

import com.cisco.aesop.cli.Command;
import com.cisco.aesop.cli.Gram;
import com.cisco.aesop.cli.ModeState;
import com.cisco.aesop.cli.Response;
import com.cisco.aesop.cli.TtyDriver;
import com.cisco.aesop.cli.commands.nop;
import com.cisco.aesop.sysdb.attrValue;
import com.cisco.aesop.sysdb.sysdbAccess;
import com.cisco.aesop.sysdb.sysdbException;

import java.io.IOException;
import java.util.List;

/**
 * network location refresh #
 */

public class exec_network_location_refresh implements Command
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
	// execute
	// network location refresh #
	// --------------------------------------------------------------------------------
	public Response eval(ModeState s, Gram g, List row, List margs, TtyDriver con) throws IOException
	{
		String loc = (String)row.get(4);
		// Only an empty word is rejected; the text is not checked further before it is written.
		if( loc.length() == 0 )
			return new Response(3, "Invalid location number");

		sysdbAccess cli = null;
		try {
			cli = new sysdbAccess("/sw/apps/umg");
			cli.set("lookup", "location", new attrValue(loc));
			return new Response(1);
		}
		catch( sysdbException se ) {
			// Only sysdbException is caught and turned into code 3; other exceptions propagate out
			// of eval.
			return new Response(3, se.getMessage());
		}
		finally {
			try {
				if( cli != null )
					cli.relse();
			}
			catch( sysdbException se ) {
				// ignore
			}
		}
	}

	// --------------------------------------------------------------------------------
	// sort key
	// --------------------------------------------------------------------------------
	public String sortkey() {
		return "network location";
	}
}
