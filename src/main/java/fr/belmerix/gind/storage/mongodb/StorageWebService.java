/*
 * Hosts StorageImpl as a web service. onInit requires "serviceName" in its context, builds a
 * StorageImpl from that same context and registers it under that name. stop shuts down the
 * endpoints first and then closes the Mongo client. The static create methods start an instance on
 * localhost with a fixed configuration.
 */
package fr.belmerix.gind.storage.mongodb;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.storage.client.MongoConstant;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class StorageWebService extends SPIWebServicePrimitives {

	private StorageImpl impl = null;

	public void onInit(Map<String, Object> context) {
		if (context.get("serviceName") == null) {
			throw new UncheckedException("Configuration Error: serviceName cannot be null!!!");
		}
		String serviceName = (String) context.get("serviceName");
		try {
			// UnknownHostException is rethrown unchecked because onInit declares no checked
			// exceptions.
			impl = new StorageImpl(context);
			registerWSImplementation(serviceName, impl);
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void stop() {
		// The endpoints stop before the Mongo client closes, so no request is served by an
		// implementation whose client is already closed.
		super.stop();
		impl.stop();
	}

	public static StorageWebService create(int port) throws Exception {
		// Uses the default MongoDB port from MongoConstant.
		return StorageWebService.create(port, MongoConstant.DEFAULT_MONGODB_PORT);
	}
	
	/**
	 * Serves on the given port against database "gind" on localhost without authentication. The
	 * Mongo port is put as a string because createMongoClient casts it to String before parsing.
	 */
	public static StorageWebService create(int port, int mongodb_port) throws Exception {
		StorageWebService wsStorage = new StorageWebService();
		wsStorage.start(new HashMap<String, Object>() {
			{
				put("host", "localhost");
				put("port", port);
				put("serviceName", "StorageService");
				put("mongodb-database-name", "gind");
				put("mongodb-database-host", "localhost");
				put("mongodb-database-port", String.valueOf(mongodb_port));
				put("mongodb-database-auth_enabled", "false");
			}
		});
		return wsStorage;
	}

}
