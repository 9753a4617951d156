/* Stand-in for the CUE appliance (CLI API): not the product. See README "Stand-ins". */
package com.cisco.aesop.cli;

import java.io.IOException;
import java.util.List;

/** A configuration command: its "no" form, and its lines of show running-config */
public interface ConfigCommand extends Command {
	/** @param pattern the words of the command in the grammar; @return code 7 with the text to show, or 1 for nothing */
	Response nvgen(ModeState ms, Gram gram, List pattern);

	Response noeval(ModeState ms, Gram gram, String modifiers, List tokens, List words, TtyDriver tty) throws IOException;
}
