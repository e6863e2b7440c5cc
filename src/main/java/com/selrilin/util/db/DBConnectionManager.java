package com.selrilin.util.db;

import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.h2.tools.RunScript;

import com.selrilin.util.Config;

/**
 * Connections to the database named by the config "database": db.url, db.user, db.password. The
 * classpath SQL scripts listed in db.init_scripts are run once per JVM on the first connection,
 * which builds the embedded stand-in database.
 */
public class DBConnectionManager {
	private static final Logger LOGGER = Logger.getLogger(DBConnectionManager.class);
	private static boolean initialized = false;

	/**
	 * Each call opens a new connection, which the caller owns and closes.
	 */
	public static Connection getConnection() throws SQLException {
		Config config = Config.getConfig("database");
		Connection conn = DriverManager.getConnection(config.getValue("db.url"),
				config.getValue("db.user", ""), config.getValue("db.password", ""));
		// The scripts run once, on the first caller's connection, while later callers wait here.
		// The flag is set first, so a failing script is not run again on later calls.
		synchronized (DBConnectionManager.class) {
			if (!initialized) {
				initialized = true;
				// A leading separator or an empty setting gives empty names, which are skipped;
				// e.g. " a.sql, b.sql" splits into "", "a.sql" and "b.sql".
				for (String script : config.getValue("db.init_scripts", "").split("[,\\s]+")) {
					if (script.isEmpty()) continue;
					LOGGER.info("running " + script);
					try (Reader reader = new InputStreamReader(
							DBConnectionManager.class.getResourceAsStream(script), "UTF-8")) {
						RunScript.execute(conn, reader);
					} catch (java.io.IOException e) {
						throw new SQLException("cannot read " + script, e);
					}
				}
			}
		}
		return conn;
	}
}
