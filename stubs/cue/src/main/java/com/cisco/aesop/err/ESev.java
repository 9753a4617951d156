/* Stand-in for the CUE appliance (platform services): not the product. See README "Stand-ins". */
package com.cisco.aesop.err;

public enum ESev {
	CRASH, ERROR, WARN, DEBUG, INFO
}
