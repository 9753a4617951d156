/*
 * Shows, sets and resets the registration retry interval, in minutes, for either the primary or
 * the secondary gateway; UmgConfigState.isPrimary picks the gateway on each call. Each method
 * builds a new SysdbNodeUmg for that gateway and reads it from sysdb. The methods that change the
 * interval then write the node back, so the node's other fields are kept. nvgen emits a
 * 'retry-interval' line only for a value that is not negative and differs from
 * Constants.defaultUmgRegRetryIntervalMin. The 'no' form stores that default, so after a reset the
 * line no longer appears.
 */
package com.cisco.umg.cli;

import com.cisco.aesop.cli.ConfigCommand;
import com.cisco.aesop.cli.Gram;
import com.cisco.aesop.cli.ModeState;
import com.cisco.aesop.cli.Response;
import com.cisco.aesop.cli.TtyDriver;
import com.cisco.aesop.cli.commands.nop;
import com.cisco.umg.common.Constants;
import com.cisco.umg.common.SysdbNodeUmg;

import java.io.IOException;
import java.util.List;

/** 
 * retry-interval <0 - 65535> - retry interval in minutes
 */
public class conf_umg_reg_retry implements ConfigCommand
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
			SysdbNodeUmg umg = null;
			
			String type;
			// The type string is used only to build the sort key.
			if (((UmgConfigState)s).isPrimary()) {
				type = "primary";
				umg = new SysdbNodeUmg(true);
			} else {
				type = "secondary";
				umg = new SysdbNodeUmg(false);
			}
			umg.readFromSysdb();
			long retry = umg.getRetryIntervalInMin();
			// nothing to show for a negative or default interval
			if (retry < 0 || retry == Constants.defaultUmgRegRetryIntervalMin) {
				return new Response(1);
			}
			// command line
			StringBuffer buf = new StringBuffer(64);
			buf.append(" ");
			buf.append("retry-interval");
			buf.append(" ");
			// Example: a stored value of 45 produces ' retry-interval 45'.
			buf.append(retry);
			// response
			return new Response(s, buf.toString(), 7, this.sortkey(type));
		}
		catch( Exception e ) {
			return new Response(3, e.getMessage());
		}
	}

	// --------------------------------------------------------------------------------
	// execute
	// --------------------------------------------------------------------------------
	public Response noeval(ModeState s, Gram g, String pattern, List row, List margs, TtyDriver con) throws IOException
	{
		try {
			SysdbNodeUmg umg = null;
			
			if (((UmgConfigState)s).isPrimary()) {
				umg = new SysdbNodeUmg(true);
			} else {
				umg = new SysdbNodeUmg(false);
			}
			
			umg.readFromSysdb();
			// Resetting writes the default value rather than deleting it, and nvgen skips that
			// value.
			umg.setRetryIntervalInMin(Constants.defaultUmgRegRetryIntervalMin);
			umg.writeToSysdb();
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
		try {
			String str = (String)row.get(1);
			// Allowing at most five characters keeps parseInt well away from int overflow.
			// '123456' is refused here, while '99999' parses and is then refused by the bound
			// below.
			if( str.length() > 5 )
				return new Response(3, "Invalid input data");
			// Input that is not a number throws NumberFormatException, which the catch turns into
			// code 3 with its message.
			int retry = Integer.parseInt(str);
			// 65535 is the largest value accepted; 65536 and above return an error before the node
			// is read.
			if( retry >= 65536 )
				return new Response(3, "Invalid input data");
			
			SysdbNodeUmg umg = null;
			if (((UmgConfigState)s).isPrimary()) {
				umg = new SysdbNodeUmg(true);
			} else {
				umg = new SysdbNodeUmg(false);
			}
			umg.readFromSysdb();
			umg.setRetryIntervalInMin(retry);
			umg.writeToSysdb();
			
			return new Response(1);
		}
		catch( Exception e ) {
			return new Response(3, e.getMessage());
		}
	}

	// --------------------------------------------------------------------------------
	// sort key
	// --------------------------------------------------------------------------------
	public String sortkey(String type) {
		// Example: sortkey("secondary") gives 'umg secondary 1 retry'.
		return "umg " + type + " 1 retry";
	}
}
