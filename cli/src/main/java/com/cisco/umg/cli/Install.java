/*
 * Points the CLI installer at the umg_cli.xml grammar resource on the classpath.
 */
package com.cisco.umg.cli;

import com.cisco.aesop.cli.Installer;

public class Install implements Installer {

	@Override
	public String grammarFile() {
		return "com/cisco/umg/cli/umg_cli.xml"; 
	}
}
