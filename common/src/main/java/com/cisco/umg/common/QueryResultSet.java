package com.cisco.umg.common;

import com.cisco.aesop.dbclient.Database;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Holds the Database and the ResultSet of a query until close()
 */
public class QueryResultSet {

	private Database db = null;
	private ResultSet rs = null;

	/**
	 * Takes ownership of db. close() must be called to hand it back.
	 */
	public QueryResultSet(Database db, ResultSet rs) {
		this.db = db;
		this.rs = rs;
	}

	public boolean next() throws SQLException {
		return rs.next();
	}

	public ResultSet getResultSet() {
		return rs;
	}

	/**
	 * Closes the result and frees the Database
	 */
	public void close() {
		try {
			rs.close();
		}catch (SQLException e) {
			Debug.reportDebug(Thread.currentThread(), "QueryResultSet.close()", e);
		}finally {
			// Runs even when closing the ResultSet fails, so the Database is always freed.
			Database.freeObject(db);
		}
	}
}
