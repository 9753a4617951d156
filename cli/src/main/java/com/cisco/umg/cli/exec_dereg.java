/*
 * Temporarily de-registers the primary or secondary gateway for 10 to 120 minutes by storing a
 * suspend deadline in SysdbNodeRegister. The command is refused unless all of these hold:
 * registration is enabled (reg_umg sets this), the chosen gateway is configured, and neither
 * gateway is already in the suspended state. If the chosen gateway's registration status is
 * positive, the user must confirm first.
 */
package com.cisco.umg.cli;

import com.cisco.aesop.cli.Command;
import com.cisco.aesop.cli.Gram;
import com.cisco.aesop.cli.ModeState;
import com.cisco.aesop.cli.Response;
import com.cisco.aesop.cli.TtyDriver;
import com.cisco.aesop.cli.commands.nop;
import com.cisco.umg.common.Constants;
import com.cisco.umg.common.SysdbNodeRegister;
import com.cisco.umg.common.SysdbNodeUmg;

import java.io.IOException;
import java.util.List;

/**
 *  umg dereg [primary/secondary] time ##-##
 *
 */

public class exec_dereg implements Command {

	// standard
	public final Object clone()
	{
		try {
			return super.clone();
		} catch(CloneNotSupportedException cnse) {
			cnse.printStackTrace();
			return new nop();
		}
	}

	// evaluate the command
	public Response eval(ModeState s, Gram g, List words, List margs, TtyDriver con) throws IOException {
		try 
		{
			if (!SysdbNodeRegister.isDoRegister()) {
				return new Response(3, "Voice gateway registration is not enabled");
			}

			// local variables
			String type = (String)words.get(3);
			SysdbNodeUmg umg;
			int conflict_test = 0; // default no conflict
			long primaryStatus = SysdbNodeRegister.getPrimaryRegistrationStatus();
			long secondaryStatus = SysdbNodeRegister.getSecondaryRegistrationStatus();
			// Only a first letter of p or P selects primary; every other word selects secondary.
			// An empty word throws, and the catch reports it.
			if(type.charAt(0) == 'p' || type.charAt(0) == 'P') // primary
			{
				umg = new SysdbNodeUmg(true); 	// true if primary, false secondary
				// A positive status on the chosen gateway counts as a conflict, which needs
				// confirmation below.
				if (primaryStatus > 0) conflict_test=1;
			}
			else // secondary
			{
				umg = new SysdbNodeUmg(false);
				if (secondaryStatus > 0) conflict_test=1;
			}
			
			umg.readFromSysdb();
			if( umg.isConfigured() == false ) {
				return new Response(3, type + " gateway is not configured");
			}
			SysdbNodeRegister.getSuspend();
			
			// A suspended status on either gateway blocks the command, whichever gateway was
			// named.
			if(primaryStatus == Constants.regCodeSuspended)
			{
				return new Response(3, "Primary gateway has been set to de-registered");
			}
			if(secondaryStatus == Constants.regCodeSuspended)
			{
				return new Response(3, "Secondary gateway has been set to de-registered");
			}
			
			// Minutes that are not a number throw NumberFormatException, which the generic catch
			// reports. The bounds are inclusive, so 10 and 120 are accepted.
			int minutes = Integer.parseInt( (String)words.get(5) );
			if( minutes < 10 || minutes > 120 )
				return new Response(3, "Invalid range of the period of time");

			if(conflict_test != 0) // Conflict Found
			{
				// The answer is lower-cased and must start with y, so Y, yes or YES go on. An
				// empty reply aborts.
				String input = con.askuser("WARNING: this command is going to temporarily de-register " + type + " gateway.\nDo you wish to continue [n]: ", true).toLowerCase();
				if (input.startsWith("y") == false) {
					return new Response(1, "Abort");
				}
			}
			
			// suspend until now + minutes; negated for the secondary gateway
			long dereg = System.currentTimeMillis() + minutes*Constants.min2msFactor;
			if (!umg.isPrimary()) {
				dereg = -dereg;
			}
			SysdbNodeRegister.setSuspend(dereg);
		}
		catch( Exception e ) {
			return new Response(3, e.getMessage());
		}
		return new Response(1);
	}

	// --------------------------------------------------------------------------------
	// sort key
	// --------------------------------------------------------------------------------
	public String sortkey() {
		return "umg dereg";
	}
}
