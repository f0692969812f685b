package com.calvodex.integrations;

public class IntegrationHandler {
	private static IntegrationHandler instance = null;

	private IntegrationHandler() {
	}

	public static synchronized IntegrationHandler getInstance() {
		if (instance == null) {
			instance = new IntegrationHandler();
		}
		return instance;
	}

	/**
	 * The plugin folder: the system property plugin.dir, else "plugins" in the working directory.
	 */
	public static String getPluginDir() {
		return System.getProperty("plugin.dir", "plugins");
	}
}
