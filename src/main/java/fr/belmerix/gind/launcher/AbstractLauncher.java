/*
 * Runs a service from a properties file: the settings become a Configuration, the subclass's
 * runner starts, then every AbstractFileLoader registered through ServiceLoader is configured and
 * starts polling. A console loop then answers commands until "quit" or end of input. Loaders are
 * stopped before the runner, which is stopped last.
 */
package fr.belmerix.gind.launcher;

import fr.belmerix.gind.commons.utils.io.AbstractFileLoader;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

public abstract class AbstractLauncher {

	public abstract String getInfo();

	public abstract String getName();

	public abstract String getPromptName();

	public abstract void startRunner(Configuration conf) throws Exception;

	public abstract void stopRunner() throws Exception;

	public void launch(String settingsFile) throws Exception {
		Properties properties = new Properties();
		try (Reader reader = new FileReader(settingsFile)) {
			properties.load(reader);
		}
		// stringPropertyNames returns only keys whose key and value are both strings, so the map
		// holds string settings only.
		Map<String, String> map = new HashMap<>();
		for (String key : properties.stringPropertyNames()) {
			map.put(key, properties.getProperty(key));
		}
		Configuration conf = new Configuration(map);
		startRunner(conf);

		List<AbstractFileLoader> loaders = new ArrayList<>();
		// Loaders start only after startRunner returns, so the service they may call is already
		// running.
		for (AbstractFileLoader loader : ServiceLoader.load(AbstractFileLoader.class)) {
			loader.setConfiguration(conf);
			loader.startListening();
			loaders.add(loader);
		}

		System.out.println(getName() + "\n\n" + getInfo());
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while (true) {
			System.out.print(getPromptName() + "> ");
			line = input.readLine();
			// readLine returns null at end of input, which ends the loop like "quit"; blank lines
			// print nothing and any other text prints the command list.
			if (line == null || line.trim().equals("quit")) {
				break;
			} else if (line.trim().equals("info")) {
				System.out.println(getInfo());
			} else if (!line.trim().isEmpty()) {
				System.out.println("Commands: info, quit");
			}
		}

		// Polling stops before the runner, so no load runs against a stopped service.
		for (AbstractFileLoader loader : loaders) {
			loader.stopListening();
		}
		stopRunner();
	}
}
