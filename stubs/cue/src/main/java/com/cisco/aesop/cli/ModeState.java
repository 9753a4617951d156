/* Stand-in for the CUE appliance (CLI API): not the product. See README "Stand-ins". */
package com.cisco.aesop.cli;

/** Where the shell is: a mode of the grammar, and the state it was entered from */
public class ModeState {
	private final ModeState previous;
	private final GramMode mode;

	public ModeState(ModeState previous, GramMode mode) {
		this.previous = previous;
		this.mode = mode;
	}

	public ModeState pop() {
		return previous;
	}

	public GramMode getMode() {
		return mode;
	}
}
