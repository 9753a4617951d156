/* Stand-in for the CUE appliance (database client): not the product. See README "Stand-ins". */
package com.cisco.aesop.dbclient;

public class DBHandle {
	final DBSetup setup;

	DBHandle(DBSetup setup) {
		this.setup = setup;
	}
}
