/*
 * Subclass of LdapAgent that adds nothing; its constructor may throw the superclass's VMException.
 */
package com.cisco.umg.directory;

import com.cisco.aesop.voicemail.LdapAgent;
import com.cisco.aesop.voicemail.VMException;

public class DirLdapAgent extends LdapAgent {

	public DirLdapAgent() throws VMException {
		super();
	}
}
