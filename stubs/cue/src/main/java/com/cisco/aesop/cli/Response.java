/* Stand-in for the CUE appliance (CLI API): not the product. See README "Stand-ins". */
package com.cisco.aesop.cli;

/** The result of a command: code 1 success, 2 warning, 3 error, 7 a text of show running-config */
public class Response {
	private final ModeState state;
	private final String text;
	private final int code;
	private final String sortkey;

	public Response(int code) {
		this(null, null, code, null);
	}

	public Response(int code, String text) {
		this(null, text, code, null);
	}

	/** success, and the shell moves into the state */
	public Response(ModeState state) {
		this(state, null, 1, null);
	}

	public Response(ModeState state, String text, int code, String sortkey) {
		this.state = state;
		this.text = text;
		this.code = code;
		this.sortkey = sortkey;
	}

	public ModeState getState() {
		return state;
	}

	public String getText() {
		return text;
	}

	public int getCode() {
		return code;
	}

	public String getSortkey() {
		return sortkey;
	}
}
