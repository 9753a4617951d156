/* Stand-in for the CUE appliance (voice-mail API): not the product. See README "Stand-ins". */
package com.cisco.aesop.voicemail;

public class VMException extends Exception {
	public VMException(String msg) {
		super(msg);
	}
}
