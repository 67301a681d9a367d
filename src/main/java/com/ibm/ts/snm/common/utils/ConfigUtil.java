package com.ibm.ts.snm.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of the service, read from snm.properties on the classpath.
 * A system property of the same name overrides a value of the file.
 */
public class ConfigUtil {

	private static final String SETTINGS_FILE = "snm.properties";

	private static final ConfigUtil config = new ConfigUtil();

	private final Properties properties;

	private ConfigUtil() {
		// Used when the file lacks a key (or cannot be read), so the flags read by TagManager are never null.
		Properties defaults = new Properties();
		defaults.setProperty("enableEventGeneration", "false");
		defaults.setProperty("enableSingleEPCPerEvent", "false");
		defaults.setProperty("ITS2.0.2.0APIOnly", "false");
		defaults.setProperty("eventDirectory", "events");
		defaults.setProperty("requestTimeout", "600");
		defaults.setProperty("maxRequestQuantity", "1000000");
		properties = new Properties(defaults);
		// Null when snm.properties is not on the classpath. In that case only the defaults apply.
		InputStream in = ConfigUtil.class.getClassLoader().getResourceAsStream(SETTINGS_FILE);
		if (in != null) {
			try {
				properties.load(in);
			} catch (IOException e) {
				// The defaults stay in force.
			} finally {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static ConfigUtil getInstance() {
		return config;
	}

	/**
	 * Returns the trimmed value of the setting, or null when it is unknown.
	 */
	public String getProperty(String key) {
		// System properties are read on every call, so setting one at run time overrides the file
		// from then on.
		String value = System.getProperty(key);
		if (value == null) {
			value = properties.getProperty(key);
		}
		return (value == null) ? null : value.trim();
	}
}
