/*
 * Loads each named properties file once and caches the instance in a concurrent map, so every
 * getConfig call with the same name shares one Config. setConfigDir switches the directory and
 * empties the cache, so later lookups reread from there. Getters trim values, expand ${maindir}
 * and fall back to the caller's default when a key is absent.
 */
package com.selrilin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

/**
 * A named configuration: the properties file <config dir>/<name>.properties, the config dir being
 * <maindir>/config. The main directory comes from the system property "maindir". A value may name
 * the main directory as ${maindir}. One instance per name.
 */
public class Config {
	private static final Logger LOGGER = Logger.getLogger(Config.class);
	private static final ConcurrentMap<String, Config> configs = new ConcurrentHashMap<String, Config>();
	private static volatile String configDir;

	private final Properties props = new Properties();

	private Config(String name) {
		File file = new File(getConfigDir(), name + ".properties");
		try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
			props.load(reader);
		} catch (Exception e) {
			LOGGER.warn("no config " + name + " (" + file + "): " + e);
		}
	}

	public static Config getConfig(String name) {
		// computeIfAbsent runs the constructor at most once per name, even when threads ask at the
		// same time.
		return configs.computeIfAbsent(name, Config::new);
	}

	public static String getMaindir() {
		return System.getProperty("maindir", "/prod/web");
	}

	public static String getConfigDir() {
		return configDir != null ? configDir : getMaindir() + File.separator + "config";
	}

	public static void setConfigDir(String dir) {
		configDir = dir;
		configs.clear();
	}

	public String getValue(String key) {
		String value = props.getProperty(key);
		return value == null ? null : value.trim().replace("${maindir}", getMaindir());
	}

	public String getValue(String key, String def) {
		String value = getValue(key);
		return value == null ? def : value;
	}

	public int getValueAsInt(String key, int def) {
		String value = getValue(key);
		// An absent key or a value blank after trimming gives the default; " 7 " gives 7, while
		// text that is not a number makes parseInt throw NumberFormatException.
		return value == null || value.isEmpty() ? def : Integer.parseInt(value);
	}

	public boolean getValueAsBoolean(String key, boolean def) {
		String value = getValue(key);
		return value == null || value.isEmpty() ? def : Boolean.parseBoolean(value);
	}

	public double getValueAsDouble(String key, double def) {
		String value = getValue(key);
		return value == null || value.isEmpty() ? def : Double.parseDouble(value);
	}
}
