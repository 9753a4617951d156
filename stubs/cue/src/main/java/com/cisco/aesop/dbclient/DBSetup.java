/* Stand-in for the CUE appliance (database client): not the product. See README "Stand-ins". */
package com.cisco.aesop.dbclient;

/**
 * Where the database is: JDBC URL, user and password from the system properties cue.db.url,
 * cue.db.user and cue.db.password, by default the database cue on localhost.
 */
public class DBSetup {
	final String url = System.getProperty("cue.db.url", "jdbc:postgresql://localhost:5432/cue");
	final String user = System.getProperty("cue.db.user", "cue");
	final String password = System.getProperty("cue.db.password", "cue");

	/** @param name the client's name; @param connections how many it may use at once */
	public DBSetup(String name, int connections) {
	}
}
