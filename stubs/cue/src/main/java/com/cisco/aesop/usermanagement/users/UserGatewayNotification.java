/* Stand-in for the CUE appliance (user management API): not the product. See README "Stand-ins". */
package com.cisco.aesop.usermanagement.users;

import com.cisco.aesop.voicemail.VMGatewayNotification;

/** The CUE announces user changes as sets on /sw/apps/gateway/user (the producer of VMGatewayNotification) */
public class UserGatewayNotification extends VMGatewayNotification {
}
