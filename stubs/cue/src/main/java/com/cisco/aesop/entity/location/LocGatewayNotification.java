/* Stand-in for the CUE appliance (entity API): not the product. See README "Stand-ins". */
package com.cisco.aesop.entity.location;

import com.cisco.aesop.voicemail.VMGatewayNotification;

/** The CUE announces location changes as sets on /sw/apps/gateway/location (the producer of VMGatewayNotification) */
public class LocGatewayNotification extends VMGatewayNotification {
}
