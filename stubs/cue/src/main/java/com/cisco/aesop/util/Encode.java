/* Stand-in for the CUE appliance (platform services): not the product. See README "Stand-ins". */
package com.cisco.aesop.util;

import java.nio.charset.StandardCharsets;

/** A reversible keyed encoding of a user id and its password, as hex text */
public class Encode {
	private static final byte[] KEY = "cue-stand-in-key".getBytes(StandardCharsets.US_ASCII);

	private final String uid;
	private final String password;

	public Encode(String uid, String password) {
		this.uid = uid;
		this.password = password;
	}

	/** @throws NumberFormatException for a text that is no encoding */
	public Encode(String text) {
		if (text.length() % 2 != 0)
			throw new NumberFormatException("odd length");
		byte[] b = new byte[text.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16) ^ KEY[i % KEY.length]);
		String plain = new String(b, StandardCharsets.UTF_8);
		int sep = plain.indexOf('\0');
		if (sep < 0)
			throw new NumberFormatException("no user id");
		uid = plain.substring(0, sep);
		password = plain.substring(sep + 1);
	}

	public String Encrypt() {
		byte[] b = (uid + '\0' + password).getBytes(StandardCharsets.UTF_8);
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < b.length; i++)
			hex.append(String.format("%02X", (b[i] ^ KEY[i % KEY.length]) & 0xff));
		return hex.toString();
	}

	public String getUid() {
		return uid;
	}

	public String getPassword() {
		return password;
	}
}
