// Stand-in for a MongoDB server: serves the MongoDB wire protocol in memory on 127.0.0.1
// (port 27017, or the one given as argument) through mongo-java-server, until it is stopped.
package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoDBStandIn {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		new MongoServer(new MemoryBackend()).bind("127.0.0.1", port);
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
