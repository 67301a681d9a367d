package com.ibm.ts.snm.common.utils;

/**
 * The settings of the service.
 */
public class ConfigUtil {

	private static final ConfigUtil config = new ConfigUtil();

	private ConfigUtil() {
	}

	public static ConfigUtil getInstance() {
		return config;
	}

	public String getProperty(String key) {
		throw new UnsupportedOperationException("TODO");
	}
}
