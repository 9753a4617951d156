/* Stand-in for the CUE appliance (CLI API): not the product. See README "Stand-ins". */
package com.cisco.aesop.cli;

/** A CLI plug-in: names its grammar file, read from the class path */
public interface Installer {
	String grammarFile();
}
