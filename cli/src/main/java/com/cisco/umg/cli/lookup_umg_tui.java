/*
 * Switches lookup to or from its TUI prompt setting, using the same 'lookup' 'flag' attribute as
 * lookup_umg. The positive form always stores Constants.lookupWithTUIPrompt, whatever the flag
 * held. nvgen emits a 'tui' line only when the flag holds exactly that value. The 'no' form
 * changes the flag to Constants.lookupEnabled only from that value. With any other value it does
 * nothing.
 */
package com.cisco.umg.cli;

import com.cisco.aesop.cli.ConfigCommand;
import com.cisco.aesop.cli.Gram;
import com.cisco.aesop.cli.ModeState;
import com.cisco.aesop.cli.Response;
import com.cisco.aesop.cli.TtyDriver;
import com.cisco.aesop.cli.commands.nop;
import com.cisco.aesop.sysdb.attrType;
import com.cisco.aesop.sysdb.attrValue;
import com.cisco.umg.common.ClientSysdbAccess;
import com.cisco.umg.common.Constants;

import java.io.IOException;
import java.util.List;

/**
 * [no] tui
 */

public class lookup_umg_tui implements ConfigCommand
{
	// --------------------------------------------------------------------------------
	// standard
	// --------------------------------------------------------------------------------
	public final Object clone() {
		try {
			return super.clone();
		} catch(CloneNotSupportedException cnse) {
			cnse.printStackTrace();
		}
		return new nop();
	}

	// --------------------------------------------------------------------------------
	// nvgen
	// --------------------------------------------------------------------------------
	public Response nvgen(ModeState s, Gram g, List globals)
	{
		try {
			attrValue av = ClientSysdbAccess.getUmg("lookup", "flag", attrType.INT32);
			// A missing attribute, or any value other than the TUI prompt value, produces no line.
			if( av == null || av.int32() != Constants.lookupWithTUIPrompt )
				return new Response(1);

			StringBuffer buf = new StringBuffer(32);
			int i, size = globals.size();
			for( i = 0; i < size; ++i ) {
				// Words are joined with a trailing space, so globals ['tui'] becomes 'tui '
				// followed by a newline.
				buf.append(globals.get(i));
				buf.append(" ");
			}
			buf.append("\n");

			return new Response(s, buf.toString(), 7, this.sortkey());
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
			attrValue av = ClientSysdbAccess.getUmg("lookup", "flag", attrType.INT32);
			// A missing flag is an error here, while nvgen simply emits nothing for it.
			if( av == null ) {
				return new Response(3, "internal error");
			}
			else if( av.int32() == Constants.lookupWithTUIPrompt )
				ClientSysdbAccess.setUmg("lookup", "flag", new attrValue(Constants.lookupEnabled));
		}
		catch( Exception e ) {
			return new Response(3, e.getMessage());
		}
		return new Response(1);
	}

	// --------------------------------------------------------------------------------
	// execute
	// --------------------------------------------------------------------------------
	public Response eval(ModeState s, Gram g, List row, List margs, TtyDriver con) throws IOException
	{
		try {
			// Overwrites the flag unconditionally, including a value stored by lookup_umg's 'no'
			// form.
			ClientSysdbAccess.setUmg("lookup", "flag", new attrValue(Constants.lookupWithTUIPrompt));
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
		return "umg zzzz c";
	}
}
