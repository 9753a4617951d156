/* Stand-in for the CUE appliance (entity API): not the product. See README "Stand-ins". */
package com.cisco.aesop.entity.location;

import com.cisco.aesop.entity.AesopEntity;
import com.cisco.aesop.entity.AesopEntityException;

import java.util.HashMap;
import java.util.Map;

public class AesopLocationHelper {
	private static final String LOCAL = "/sw/local/location/local";

	/** @return the local location of sysdb /sw/local/location/local, null where it has no id */
	public static AesopRemoteLocation getLocalLocation() throws AesopEntityException {
		String id = AesopEntity.sysdb(LOCAL, "id");
		if (id == null || id.length() == 0)
			return null;
		Map attrs = new HashMap();
		attrs.put("locationId", id);
		String[][] names = {{"domain", "domain"}, {"prefix", "phonePrefix"}, {"broadcast-id", "vpimBroadcastId"},
				{"enabled", "enabled"}, {"encoding", "encoding"}, {"spokenName", "spokenName"}};
		for (String[] n : names) {
			String v = AesopEntity.sysdb(LOCAL, n[0]);
			if (v != null)
				attrs.put(n[1], v);
		}
		return new AesopRemoteLocation(id, 0, attrs);
	}

	/** @return a location that is not saved yet */
	public static AesopRemoteLocation create(String id, int type, HashMap attrs) throws AesopEntityException {
		return new AesopRemoteLocation(id, type, attrs);
	}

	/** Removes a cached location */
	public static void delete(String id) throws AesopEntityException {
		AesopEntity.update("delete from remote_location where id=? and type=4096", id);
	}
}
