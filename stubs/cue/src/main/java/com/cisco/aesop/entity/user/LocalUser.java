/* Stand-in for the CUE appliance (entity API): not the product. See README "Stand-ins". */
package com.cisco.aesop.entity.user;

import com.cisco.aesop.entity.AesopEntity;

import java.util.Map;

/** A user of this CUE: attributes givenName, surName, spokenName */
public class LocalUser extends AesopEntity {
	LocalUser(String id, Map attrs) {
		super(id, 1, attrs);
	}

	public String getSurName() {
		return attr("surName");
	}

	public String getGivenName() {
		return attr("givenName");
	}
}
