/* Stand-in for the CUE appliance (sysdb API): not the product. See README "Stand-ins". */
package com.cisco.aesop.sysdb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

/**
 * The in-memory tree, one per JVM: node path -&gt; attribute -&gt; value, with the schema's types and
 * defaults and the providers hung on nodes. On first use it loads the seed file that the system
 * property cue.sysdb.seed names (files apart by the path separator; lines "PATH NODE ATTR VALUE").
 */
final class Tree {
	private static final Map<String, Map<String, attrValue>> values = new HashMap<>();
	private static final Map<String, Map<String, attrValue>> defaults = new HashMap<>();
	private static final Map<String, Map<String, attrType>> types = new HashMap<>();
	private static final Map<String, Object[]> handlers = new HashMap<>(); // node -> {producer, provider}

	static {
		put("/sw/apps/monitor/ctrl", "halt", new attrValue(0)); // the appliance is running
		for (String seed : System.getProperty("cue.sysdb.seed", "").split(File.pathSeparator)) {
			if (seed.length() == 0)
				continue;
			try (BufferedReader in = new BufferedReader(new FileReader(seed))) {
				for (String line; (line = in.readLine()) != null; ) {
					String[] w = line.trim().split("\\s+", 4);
					if (w.length >= 3 && !w[0].startsWith("#"))
						put(normalise(w[0] + "/" + w[1]), w[2], new attrValue(w.length > 3 ? w[3] : ""));
				}
			} catch (IOException e) {
				System.err.println("sysdb: cannot read seed " + seed + ": " + e);
			}
		}
	}

	private Tree() {
	}

	static String normalise(String path) {
		String p = ("/" + path).replaceAll("/+", "/");
		return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
	}

	private static Map<String, attrValue> map(Map<String, Map<String, attrValue>> m, String node) {
		Map<String, attrValue> attrs = m.get(node);
		if (attrs == null)
			m.put(node, attrs = new HashMap<>());
		return attrs;
	}

	private static void put(String node, String attr, attrValue value) {
		map(values, node).put(attr, value);
	}

	static synchronized void declare(String node, String attr, attrType type, attrValue def) {
		Map<String, attrType> t = types.get(node);
		if (t == null)
			types.put(node, t = new HashMap<>());
		t.put(attr, type);
		if (def != null)
			map(defaults, node).put(attr, def);
	}

	static synchronized void handle(String node, sysdbProducer producer, sysdbProvider provider) {
		handlers.put(node, new Object[] {producer, provider});
	}

	static synchronized void detach(sysdbProducer producer) {
		for (Iterator<Object[]> i = handlers.values().iterator(); i.hasNext(); )
			if (i.next()[0] == producer)
				i.remove();
	}

	static synchronized TreeSet<String> children(String dir) {
		TreeSet<String> names = new TreeSet<>();
		String prefix = dir.equals("/") ? "/" : dir + "/";
		for (String node : values.keySet())
			if (node.startsWith(prefix))
				names.add(node.substring(prefix.length()).split("/")[0]);
		return names;
	}

	static synchronized attrValue def(String node, String attr) throws sysdbException {
		attrValue def = defaults.containsKey(node) ? defaults.get(node).get(attr) : null;
		if (def == null)
			throw new sysdbException("no default for " + node + " " + attr);
		return def;
	}

	private static synchronized attrValue stored(String node, String attr) {
		attrValue v = values.containsKey(node) ? values.get(node).get(attr) : null;
		if (v == null && defaults.containsKey(node))
			v = defaults.get(node).get(attr);
		return v;
	}

	private static synchronized Object[] handler(String node) {
		return handlers.get(node);
	}

	/** The provider of the node answers first; null from it means the stored value, then the default */
	static attrValue get(sysdbAttr attr, String node) throws sysdbException {
		attrValue stored = stored(node, attr.name());
		Object[] h = handler(node);
		attrValue v = h == null ? null : ((sysdbProvider) h[1]).get((sysdbProducer) h[0], attr, stored);
		if (v == null)
			v = stored;
		if (v == null)
			throw new sysdbException("no value for " + node + " " + attr.name());
		return v;
	}

	/** check, then commit, of the node's provider (without the tree locked), then the value is stored */
	static void set(sysdbAttr attr, String node, attrValue value) throws sysdbException {
		attrType type;
		synchronized (Tree.class) {
			type = types.containsKey(node) ? types.get(node).get(attr.name()) : null;
		}
		if (type != null) {
			try {
				value = value.as(type);
			} catch (NumberFormatException e) {
				throw new sysdbException(node + " " + attr.name() + ": " + value + " is not " + type);
			}
		}
		Object[] h = handler(node);
		if (h != null) {
			sysdbProducer producer = (sysdbProducer) h[0];
			sysdbProvider provider = (sysdbProvider) h[1];
			if (!provider.check(producer, attr, value))
				throw new xactSysdbException("refused: " + node + " " + attr.name());
			provider.commit(producer, attr, value);
		}
		synchronized (Tree.class) {
			put(node, attr.name(), value);
		}
	}
}
