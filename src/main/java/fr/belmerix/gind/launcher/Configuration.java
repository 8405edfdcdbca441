/*
 * Wraps a settings map and returns that same map rather than a copy.
 */
package fr.belmerix.gind.launcher;

import java.util.Map;

public class Configuration {

	private final Map<String, String> properties;

	public Configuration(Map<String, String> properties) {
		this.properties = properties;
	}

	public Map<String, String> getProperties() {
		return properties;
	}
}
