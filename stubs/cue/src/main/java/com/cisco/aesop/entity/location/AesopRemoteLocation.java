/* Stand-in for the CUE appliance (entity API): not the product. See README "Stand-ins". */
package com.cisco.aesop.entity.location;

import com.cisco.aesop.entity.AesopEntity;
import com.cisco.aesop.entity.AesopEntityException;

import java.io.IOException;
import java.util.Map;

/** A network location; attributes locationId, domain, phonePrefix, vpimBroadcastId, description, enabled, encoding, spokenName */
public class AesopRemoteLocation extends AesopEntity {
	AesopRemoteLocation(String id, int type, Map attrs) {
		super(id, type, attrs);
	}

	public String getId() {
		return id;
	}

	public boolean isEnabled() {
		return "1".equals(attr("enabled"));
	}

	public String getDomain() {
		return attr("domain");
	}

	public String getPhonePrefix() {
		return attr("phonePrefix");
	}

	public String getVpimBroadcastId() {
		return attr("vpimBroadcastId");
	}

	/** @return 0 G711ulaw, 1 G726, 2 Dynamic */
	public int getOutboundEncoding() {
		return attr("encoding") == null ? 0 : Integer.parseInt(attr("encoding"));
	}

	public byte[] getSpokenName() throws IOException {
		return spokenName();
	}

	/** Stores this location in the cache, table remote_location, with type 4096 */
	public void setTempToCached() throws AesopEntityException {
		update("insert into remote_location (id,type,email_domain,phone_prefix,broadcast_id,description) values (?,4096,?,?,?,?)"
				+ " on conflict (id) do update set type=4096,email_domain=excluded.email_domain,phone_prefix=excluded.phone_prefix,"
				+ "broadcast_id=excluded.broadcast_id,description=excluded.description",
				id, getDomain(), getPhonePrefix(), getVpimBroadcastId(), attr("description"));
	}
}
