/* Stand-in for the CUE appliance (voice-mail API): not the product. See README "Stand-ins". */
package com.cisco.aesop.voicemail;

import com.cisco.aesop.entity.AesopEntity;

import java.io.File;
import java.nio.file.Files;

public class LdapAgent {
	public LdapAgent() throws VMException {
	}

	/** @return the bytes of the .wav file that sysdb /sw/local/users/UID/Name spokenName names, or null */
	public byte[] getSpokenNameByName(String uid) throws VMException {
		String path = AesopEntity.sysdb("/sw/local/users/" + uid + "/Name", "spokenName");
		if (path == null || !new File(path).isFile())
			return null;
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (Exception e) {
			throw new VMException(path + ": " + e.getMessage());
		}
	}
}
