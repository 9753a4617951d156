/* Stand-in for the CUE appliance (sysdb API): not the product. See README "Stand-ins". */
package com.cisco.aesop.sysdb;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** Owns a path of the tree: loads a schema there, and hangs providers on its nodes. */
public class sysdbProducer {
	private final String path;

	public sysdbProducer(String path) throws sysdbException {
		this.path = Tree.normalise(path);
	}

	/**
	 * Loads the defaults of a schema text:
	 * &lt;schema&gt;&lt;node name=".."&gt;&lt;attr name=".." type="str|int32|int64" default=".."/&gt;...
	 */
	public void node_attach(String schema) throws sysdbException {
		NodeList nodes;
		try {
			nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(schema))).getElementsByTagName("node");
		} catch (Exception e) {
			throw new nativeSysdbException("bad schema for " + path + ": " + e.getMessage());
		}
		for (int i = 0; i < nodes.getLength(); i++) {
			Element node = (Element) nodes.item(i);
			NodeList attrs = node.getElementsByTagName("attr");
			for (int j = 0; j < attrs.getLength(); j++) {
				Element attr = (Element) attrs.item(j);
				attrType type = attrType.valueOf(attr.getAttribute("type").toUpperCase());
				attrValue def = attr.hasAttribute("default") ? new attrValue(attr.getAttribute("default")).as(type) : null;
				Tree.declare(path + "/" + node.getAttribute("name"), attr.getAttribute("name"), type, def);
			}
		}
	}

	/** Takes off the providers this producer hung */
	public void node_detach() throws sysdbException {
		Tree.detach(this);
	}

	/** Hangs the provider on the node below this producer's path and starts it */
	public void node_handle(String node, sysdbProvider provider) throws sysdbException {
		Tree.handle(path + "/" + node, this, provider);
		provider.startup(this);
	}

	public void relse() throws sysdbException {
	}
}
