/* Stand-in for the CUE appliance (CLI API): not the product. See README "Stand-ins". */
package com.cisco.aesop.cli;

import java.io.BufferedReader;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/** The console: the shell's input and output */
public class TtyDriver {
	private final BufferedReader in;
	private final PrintStream out;

	public TtyDriver(BufferedReader in, PrintStream out) {
		this.in = in;
		this.out = out;
	}

	/** Prints the prompt and reads a line; at the end of input the answer is empty */
	public String askuser(String prompt, boolean echo) throws IOException {
		out.print(prompt);
		out.flush();
		String line = in.readLine();
		return line == null ? "" : line.trim();
	}

	public void print(String text) throws IOException {
		out.print(text);
		out.flush();
	}

	/** @return the console's output; a command may close it, the console stays open */
	public OutputStream getOutput() {
		return new FilterOutputStream(out) {
			public void close() throws IOException {
				flush();
			}
		};
	}

	/** @return the next line of the console, null at its end */
	String readLine() throws IOException {
		return in.readLine();
	}
}
