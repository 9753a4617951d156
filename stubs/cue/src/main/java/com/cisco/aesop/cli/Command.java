/* Stand-in for the CUE appliance (CLI API): not the product. See README "Stand-ins". */
package com.cisco.aesop.cli;

import java.io.IOException;
import java.util.List;

/** A command of the grammar; the shell runs a clone of it for each line */
public interface Command extends Cloneable {
	Object clone();

	/** @param tokens the words of the line; @param words the words of the line */
	Response eval(ModeState ms, Gram gram, List tokens, List words, TtyDriver tty) throws IOException;
}
