/*
 * Adapts DBConnectionManager to a DataSource so Spring templates can use it, and offers close
 * helpers that skip null and log close failures instead of throwing them.
 */
package com.selrilin.util.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.jdbc.datasource.AbstractDataSource;

/** Null-safe closing of JDBC resources, and Spring templates over DBConnectionManager's database. */
public class JDBCUtil {
	private static final Logger LOGGER = Logger.getLogger(JDBCUtil.class);

	/**
	 * Each request opens a fresh connection from DBConnectionManager; the user and password passed
	 * in are ignored, so the configured credentials apply.
	 */
	private static final DataSource dataSource = new AbstractDataSource() {
		public Connection getConnection() throws SQLException {
			return DBConnectionManager.getConnection();
		}

		public Connection getConnection(String user, String password) throws SQLException {
			return DBConnectionManager.getConnection();
		}
	};

	public static void close(Connection conn) {
		try {
			if (conn != null) conn.close();
		} catch (SQLException e) {
			LOGGER.warn("close connection: " + e);
		}
	}

	public static void close(Statement stmt) {
		try {
			if (stmt != null) stmt.close();
		} catch (SQLException e) {
			LOGGER.warn("close statement: " + e);
		}
	}

	public static void close(ResultSet rs) {
		try {
			if (rs != null) rs.close();
		} catch (SQLException e) {
			LOGGER.warn("close result set: " + e);
		}
	}

	public static void close(ResultSet rs, Statement stmt) {
		close(rs);
		close(stmt);
	}

	/**
	 * Closes in dependency order: result set, then statement, then connection. A failure on one is
	 * logged and the rest are still closed.
	 */
	public static void close(ResultSet rs, Statement stmt, Connection conn) {
		close(rs, stmt);
		close(conn);
	}

	/**
	 * A new template on each call, all sharing the one static data source.
	 */
	public static JdbcTemplate getJdbcTemplate() {
		return new JdbcTemplate(dataSource);
	}

	@SuppressWarnings("deprecation")
	public static SimpleJdbcTemplate getSimpleJdbcTemplate() {
		return new SimpleJdbcTemplate(dataSource);
	}
}
