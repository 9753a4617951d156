/* Stand-in for the CUE appliance (entity API): not the product. See README "Stand-ins". */
package com.cisco.aesop.entity;

import com.cisco.aesop.dbclient.DBSetup;
import com.cisco.aesop.dbclient.Database;
import com.cisco.aesop.sysdb.attrType;
import com.cisco.aesop.sysdb.sysdbAttr;
import com.cisco.aesop.sysdb.sysdbDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/** A location or user: an id, a type and named attributes */
public class AesopEntity {
	protected final String id;
	protected final int type;
	protected final Map attrs;

	protected AesopEntity(String id, int type, Map attrs) {
		this.id = id;
		this.type = type;
		this.attrs = attrs == null ? new HashMap() : attrs;
	}

	protected String attr(String name) {
		Object v = attrs.get(name);
		return v == null ? null : v.toString();
	}

	/** @return the bytes of attribute spokenName: as given, or read from the .wav file it names; null if none */
	protected byte[] spokenName() throws IOException {
		Object sn = attrs.get("spokenName");
		if (sn instanceof byte[])
			return (byte[]) sn;
		if (sn == null || !new File(sn.toString()).isFile())
			return null;
		return Files.readAllBytes(new File(sn.toString()).toPath());
	}

	/** @return the str attribute of a sysdb node, null where it has none */
	public static String sysdb(String node, String attr) {
		try {
			sysdbAttr a = new sysdbAttr(new sysdbDir(node), "", attr);
			return a.get(attrType.STR).str();
		} catch (Exception e) {
			return null;
		}
	}

	/** Runs one SQL change in the CUE database; values are quoted as SQL strings */
	public static void update(String sql, Object... values) throws AesopEntityException {
		for (Object v : values)
			sql = sql.replaceFirst("\\?", java.util.regex.Matcher.quoteReplacement(
					v == null ? "null" : "'" + v.toString().replace("'", "''") + "'"));
		Database db = null;
		try {
			db = Database.getObject(Database.register(new DBSetup("entity", 1)));
			db.execute(sql);
			db.commit();
		} catch (Exception e) {
			throw new AesopEntityException(e.getMessage());
		} finally {
			if (db != null)
				Database.freeObject(db);
		}
	}

	public String toString() {
		Map shown = new TreeMap();
		for (Object k : attrs.keySet()) {
			Object v = attrs.get(k);
			shown.put(k, v instanceof byte[] ? ((byte[]) v).length + " bytes" : v);
		}
		return getClass().getSimpleName() + "[" + id + "] " + shown;
	}
}
