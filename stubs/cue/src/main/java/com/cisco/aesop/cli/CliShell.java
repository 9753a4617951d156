/* Stand-in for the CUE appliance (the console's CLI shell): not the product. See README "Stand-ins". */
package com.cisco.aesop.cli;

import com.cisco.aesop.sysdb.attrValue;
import com.cisco.aesop.sysdb.sysdbAccess;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The console: modes exec (se-cue#), config (configure terminal) and the plug-in's submodes. Its own
 * commands: configure terminal, end, exit, show running-config, sysdb set PATH NODE ATTR VALUE.
 */
public class CliShell {
	private final Gram gram = new Gram();
	private final TtyDriver tty;
	private final PrintStream out;
	private ModeState state;

	public CliShell(Installer plugin, InputStream in, PrintStream out) throws Exception {
		try (InputStream xml = plugin.getClass().getClassLoader().getResourceAsStream(plugin.grammarFile())) {
			if (xml == null)
				throw new IOException("grammar " + plugin.grammarFile() + " not found");
			gram.load(xml);
		}
		this.out = out;
		tty = new TtyDriver(new BufferedReader(new InputStreamReader(in)), out);
		state = new ModeState(null, gram.getMode("exec"));
	}

	/** Reads and runs lines until exit in exec mode or the end of input */
	public void run() throws IOException {
		while (true) {
			String prompt = state.getMode().prompt;
			out.print("se-cue" + (prompt.length() > 0 ? "(" + prompt + ")" : "") + "# ");
			out.flush();
			String line = tty.readLine();
			if (line == null)
				return;
			List<String> words = split(line);
			if (words.isEmpty())
				continue;
			if (!hostCommand(String.join(" ", words), words))
				command(words);
			else if (state == null)
				return;
		}
	}

	/** Words apart by blanks; a quoted text is one word, without its quotes */
	static List<String> split(String line) {
		List<String> words = new ArrayList<>();
		StringBuilder w = null;
		boolean quoted = false;
		for (char c : line.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				if (w == null)
					w = new StringBuilder();
			} else if (Character.isWhitespace(c) && !quoted) {
				if (w != null)
					words.add(w.toString());
				w = null;
			} else {
				(w == null ? w = new StringBuilder() : w).append(c);
			}
		}
		if (w != null)
			words.add(w.toString());
		return words;
	}

	private boolean hostCommand(String line, List<String> words) {
		boolean exec = state.getMode() == gram.getMode("exec");
		if (exec && line.equals("configure terminal")) {
			state = new ModeState(state, gram.getMode("config"));
		} else if (!exec && line.equals("end")) {
			while (state.getMode() != gram.getMode("exec"))
				state = state.pop();
		} else if (line.equals("exit")) {
			state = state.pop();
		} else if (line.equals("show running-config")) {
			showRunningConfig();
		} else if (words.size() == 6 && line.startsWith("sysdb set ")) {
			try {
				new sysdbAccess(words.get(2)).set(words.get(3), words.get(4), new attrValue(words.get(5)));
			} catch (Exception e) {
				out.println(e.getMessage());
			}
		} else {
			return false;
		}
		return true;
	}

	private void command(List<String> words) throws IOException {
		boolean no = words.get(0).equals("no");
		List<String> rest = no ? words.subList(1, words.size()) : words;
		GramMode.Entry e = state.getMode().find(rest, no);
		if (e == null) {
			out.println("Invalid input: " + String.join(" ", words));
			return;
		}
		Command cmd = (Command) e.command.clone();
		Response r = no ? ((ConfigCommand) cmd).noeval(state, gram, String.join(" ", e.no), rest, rest, tty)
				: cmd.eval(state, gram, rest, rest, tty);
		if (r.getText() != null)
			out.println(r.getText().replaceAll("\\s+$", ""));
		else if (r.getCode() == 3)
			out.println("Error");
		if (r.getState() != null)
			state = r.getState();
	}

	/** The code-7 texts of every config command's nvgen and of the submodes they return, sorted by sort key */
	private void showRunningConfig() {
		List<Response> lines = new ArrayList<>();
		ModeState config = new ModeState(new ModeState(null, gram.getMode("exec")), gram.getMode("config"));
		nvgen(config, lines);
		lines.sort((a, b) -> a.getSortkey().compareTo(b.getSortkey()));
		for (Response r : lines)
			out.println(r.getText().replaceAll("\\s+$", ""));
	}

	private void nvgen(ModeState ms, List<Response> lines) {
		for (GramMode.Entry e : ms.getMode().entries) {
			if (!(e.command instanceof ConfigCommand))
				continue;
			Response r = ((ConfigCommand) e.command.clone()).nvgen(ms, gram, Arrays.asList(e.words));
			if (r.getCode() == 7)
				lines.add(r);
			if (r.getState() != null && r.getState().pop() == ms)
				nvgen(r.getState(), lines);
		}
	}
}
