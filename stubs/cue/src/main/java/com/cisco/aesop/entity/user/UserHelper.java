/* Stand-in for the CUE appliance (entity API): not the product. See README "Stand-ins". */
package com.cisco.aesop.entity.user;

import com.cisco.aesop.entity.AesopEntity;
import com.cisco.aesop.entity.AesopEntityException;

import java.util.HashMap;
import java.util.Map;

public class UserHelper {
	/** @return the user of sysdb /sw/local/users/UID/Name, null where there is none */
	public static AesopEntity getLocalUser(String uid) {
		String node = "/sw/local/users/" + uid + "/Name";
		Map attrs = new HashMap();
		for (String name : new String[] {"givenName", "surName", "spokenName"}) {
			String v = AesopEntity.sysdb(node, name);
			if (v != null)
				attrs.put(name, v);
		}
		return attrs.isEmpty() ? null : new LocalUser(uid, attrs);
	}

	public static AesopEntity create(String id, int type, HashMap attrs) throws AesopEntityException {
		return new RemoteUser(id, type, attrs);
	}

	/** @return whether sysdb /sw/local/location/cache enabled is 1 */
	public static boolean isCacheEnabled() {
		return "1".equals(AesopEntity.sysdb("/sw/local/location/cache", "enabled"));
	}
}
