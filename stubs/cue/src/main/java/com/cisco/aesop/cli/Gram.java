/* Stand-in for the CUE appliance (CLI API): not the product. See README "Stand-ins". */
package com.cisco.aesop.cli;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The grammar: modes exec and config of the host, and those a plug-in's grammar file adds.
 * A grammar file: &lt;grammar&gt;&lt;mode name=".." prompt=".."&gt;&lt;command words=".." no=".." class=".."/&gt;...
 */
public class Gram {
	private final Map<String, GramMode> modes = new HashMap<>();

	public Gram() {
		modes.put("exec", new GramMode("exec", ""));
		modes.put("config", new GramMode("config", "config"));
	}

	/** Adds the modes and commands of a grammar file */
	public void load(InputStream xml) throws Exception {
		NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getElementsByTagName("mode");
		for (int i = 0; i < list.getLength(); i++) {
			Element m = (Element) list.item(i);
			GramMode mode = modes.get(m.getAttribute("name"));
			if (mode == null)
				modes.put(m.getAttribute("name"), mode = new GramMode(m.getAttribute("name"), m.getAttribute("prompt")));
			NodeList cmds = m.getElementsByTagName("command");
			for (int j = 0; j < cmds.getLength(); j++) {
				Element c = (Element) cmds.item(j);
				Command command = (Command) Class.forName(c.getAttribute("class")).getDeclaredConstructor().newInstance();
				String no = c.hasAttribute("no") ? c.getAttribute("no").trim() : null;
				mode.entries.add(new GramMode.Entry(c.getAttribute("words").trim().split("\\s+"),
						no == null ? null : no.split("\\s+"), command));
			}
		}
	}

	public GramMode getMode(String name) {
		return modes.get(name);
	}
}
