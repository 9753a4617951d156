/* Stand-in for the CUE appliance (voice-mail API): not the product. See README "Stand-ins". */
package com.cisco.aesop.voicemail;

import com.cisco.aesop.sysdb.sysdbProducer;

/** The CUE announces mailbox, user and location changes as sets on /sw/apps/gateway/mailbox, user and location */
public class VMGatewayNotification {
	protected static sysdbProducer producer = null;

	protected static synchronized boolean init() {
		try {
			if (producer == null)
				producer = new sysdbProducer("/sw/apps/gateway");
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
