/* Stand-in for the CUE appliance (entity API): not the product. See README "Stand-ins". */
package com.cisco.aesop.entity.user;

import com.cisco.aesop.entity.AesopEntity;

import java.util.Map;

/** A user at another location: attributes locationId, primaryExtension, surName, givenName, spokenName */
public class RemoteUser extends AesopEntity {
	RemoteUser(String id, int type, Map attrs) {
		super(id, type, attrs);
	}
}
