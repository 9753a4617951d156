/* Stand-in for the CUE appliance (database client): not the product. See README "Stand-ins". */
package com.cisco.aesop.dbclient;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

/** One JDBC connection to PostgreSQL, without autocommit */
public class Database {
	private final Connection con;

	private Database(Connection con) {
		this.con = con;
	}

	public static DBHandle register(DBSetup setup) {
		return new DBHandle(setup);
	}

	public static Database getObject(DBHandle handle) throws SQLException {
		Connection con = DriverManager.getConnection(handle.setup.url, handle.setup.user, handle.setup.password);
		con.setAutoCommit(false);
		return new Database(con);
	}

	public static void freeObject(Database db) {
		try {
			db.con.close();
		} catch (SQLException e) {
			System.err.println("dbclient: close failed: " + e);
		}
	}

	public ResultSet query(String sql) throws SQLException {
		return con.createStatement().executeQuery(sql);
	}

	/** @return the number of rows changed */
	public int execute(String sql) throws SQLException {
		return con.createStatement().executeUpdate(sql);
	}

	public void commit() throws SQLException {
		con.commit();
	}

	public void rollback() {
		try {
			con.rollback();
		} catch (SQLException e) {
			System.err.println("dbclient: rollback failed: " + e);
		}
	}
}
