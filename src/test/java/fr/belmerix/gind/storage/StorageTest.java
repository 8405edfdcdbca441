/*
 * Integration tests for the storage web service against an in-memory MongoDB server. start binds
 * the server, publishes StorageWebService on a free port and builds one SOAP client that all tests
 * share; stop releases both. Tests cover put, get, query, update and remove, fault messages,
 * missing configuration, the launcher's lifecycle and a file loader. Each test writes to its own
 * collection, so data left by one test does not change another's counts.
 */
package fr.belmerix.gind.storage;

import static org.junit.Assert.*;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.storage.client.MongoConstant;
import fr.belmerix.gind.storage.launcher.StorageLauncher;
import fr.belmerix.gind.storage.loader.PutFileLoader;
import fr.belmerix.gind.storage.mongodb.StorageImpl;
import fr.belmerix.gind.storage.mongodb.StorageWebService;
import fr.gind.emac.storage.Storage;
import fr.gind.emac.storage.StorageService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

public class StorageTest {

	/**
	 * Shared by every test: set once in start and released in stop.
	 */
	private static MongoServer mongo;
	private static int mongoPort;
	private static StorageWebService service;
	private static Storage storage;

	@BeforeClass
	public static void start() throws Exception {
		mongo = new MongoServer(new MemoryBackend());
		// The bound port is kept so the service and the launcher test can reach this server.
		mongoPort = mongo.bind().getPort();
		int port = freePort();
		service = StorageWebService.create(port, mongoPort);
		storage = client("http://localhost:" + port + "/StorageService");
	}

	@AfterClass
	public static void stop() {
		service.stop();
		mongo.shutdownNow();
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system choose a free port; the socket closes before returning so the
		// service can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static Storage client(String address) {
		Storage client = new StorageService().getStorageEndpointSOAP();
		((BindingProvider) client).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address);
		return client;
	}

	private static Element element(String xml) throws Exception {
		return DOMUtil.getInstance().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
	}

	private static Element json(String json) throws Exception {
		// The JSON text is inserted unescaped, so it must not contain characters such as less-than
		// or ampersand.
		return element("<json xmlns=\"http://www.emac.gind.fr/json\">" + json + "</json>");
	}

	private static String put(String collection, String json) throws Exception {
		GJaxbPut put = new GJaxbPut();
		put.setCollection(collection);
		put.setAny(json(json));
		// Returns the id the service generated for the stored document.
		return storage.put(put).getId();
	}

	private static String get(String collection, String id) throws Exception {
		GJaxbGet get = new GJaxbGet();
		get.setCollection(collection);
		get.setId(id);
		Object result = storage.get(get).getAny();
		// A missing document comes back as a null any; otherwise the element's text is the stored
		// JSON.
		return result == null ? null : ((Element) result).getTextContent();
	}

	private static List<Object> query(String collection, String query, String sort) throws Exception {
		GJaxbQuery q = new GJaxbQuery();
		q.setCollection(collection);
		q.setQuery(query);
		q.setSort(sort);
		return storage.query(q).getAny();
	}

	@Test
	public void putThenGet() throws Exception {
		String id = put("people", "{\"name\":\"Alice\",\"age\":30}");
		org.json.JSONObject doc = new org.json.JSONObject(get("people", id));
		// The stored document shows its _id as an object with an "$oid" field, which must equal
		// the id put returned.
		assertEquals(id, doc.getJSONObject("_id").getString("$oid"));
		assertEquals("Alice", doc.getString("name"));
	}

	@Test
	public void queryFiltersAndSorts() throws Exception {
		put("query", "{\"name\":\"Alice\",\"age\":30}");
		put("query", "{\"name\":\"Bob\",\"age\":20}");
		put("query", "{\"name\":\"Carl\",\"age\":5}");
		// Worked case: age greater than 10 keeps Alice (30) and Bob (20) and drops Carl (5);
		// ascending age puts Bob before Alice.
		List<Object> results = query("query", "{\"age\":{\"$gt\":10}}", "{\"age\":1}");
		assertEquals(2, results.size());
		assertTrue(((Element) results.get(0)).getTextContent().contains("Bob"));
		assertTrue(((Element) results.get(1)).getTextContent().contains("Alice"));
		// An empty query with no sort returns all three documents in the collection.
		assertEquals(3, query("query", "", null).size());
	}

	@Test
	public void updateByPathOrByDocument() throws Exception {
		String id = put("update", "{\"name\":\"Alice\",\"age\":30}");
		GJaxbUpdate update = new GJaxbUpdate();
		update.setCollection("update");
		update.setId(id);
		// A document without operators is merged: the final checks still find name and age, so
		// fields are added or overwritten rather than the document replaced.
		update.setAny(json("{\"address\":{\"city\":\"Paris\"}}"));
		assertEquals(id, storage.update(update).getId());
		// The operator is applied, not stored: age goes from 30 to 31.
		update.setAny(json("{\"$inc\":{\"age\":1}}"));
		storage.update(update);
		update.setAny(json("{\"name\":\"Alicia\"}"));
		storage.update(update);
		// Both fields are set in one update, giving x = 1 and y = 2.
		update.setAny(json("{\"x\":1,\"y\":2}"));
		storage.update(update);
		org.json.JSONObject doc = new org.json.JSONObject(get("update", id));
		assertEquals("Paris", doc.getJSONObject("address").getString("city"));
		assertEquals(1, doc.getInt("x"));
		assertEquals("Alicia", doc.getString("name"));
		assertEquals(2, doc.getInt("y"));
		assertEquals(31, doc.getInt("age"));
	}

	@Test
	public void removeReturnsTheDocument() throws Exception {
		String id = put("remove", "{\"name\":\"Alice\"}");
		GJaxbRemove remove = new GJaxbRemove();
		remove.setCollection("remove");
		remove.setId(id);
		// remove answers with the deleted document, and a later get finds nothing.
		assertTrue(((Element) storage.remove(remove).getAny()).getTextContent().contains("Alice"));
		assertNull(get("remove", id));
	}

	@Test
	public void putFaults() throws Exception {
		// Each row holds a collection, an XML payload and the expected fault message: the first
		// lacks a collection, the second's payload is not a json element.
		String[][] cases = { { null, "<json xmlns=\"http://www.emac.gind.fr/json\">{}</json>", "collection name cannot be null!!!" },
				{ "people", "<xml/>", "unmarshalling json not take into account" } };
		for (String[] c : cases) {
			GJaxbPut put = new GJaxbPut();
			put.setCollection(c[0]);
			put.setAny(element(c[1]));
			try {
				storage.put(put);
				fail(c[2]);
			} catch (WebServiceException ex) {
				// The fault must reach the client as a WebServiceException whose cause holds
				// exactly the expected message.
				assertEquals(c[2], ex.getCause().getMessage());
			}
		}
	}

	@Test
	public void missingSettings() {
		// For each required setting, all six are filled in and that one removed; auth_enabled is
		// "true" so login and pwd are required too, and createMongoClient must fail naming the
		// missing key.
		for (String key : new String[] { "host", "port", "name", "auth_enabled", "login", "pwd" }) {
			Map<String, Object> context = new HashMap<>();
			for (String name : new String[] { "host", "port", "name", "login", "pwd" }) {
				// port gets the default MongoDB port as text; every other setting gets "x".
				context.put("mongodb-database-" + name, name.equals("port") ? String.valueOf(MongoConstant.DEFAULT_MONGODB_PORT) : "x");
			}
			context.put("mongodb-database-auth_enabled", "true");
			context.remove("mongodb-database-" + key);
			try {
				StorageImpl.createMongoClient(context);
				fail(key);
			} catch (UncheckedException ex) {
				assertEquals("Configuration Error: mongodb-database-" + key + " cannot be null!!!", ex.getMessage());
			}
		}
		try {
			// An empty context has no serviceName, so start must fail with that message.
			new StorageWebService().start(new HashMap<>());
			fail();
		} catch (UncheckedException ex) {
			assertEquals("Configuration Error: serviceName cannot be null!!!", ex.getMessage());
		}
	}

	@Test
	public void launcherServesItsAddress() throws Exception {
		int port = freePort();
		String address = "http://localhost:" + port + "/StorageService";
		Map<String, String> settings = new HashMap<>();
		settings.put("host", "localhost");
		settings.put("port", String.valueOf(port));
		settings.put("mongodb-database-name", "gind");
		settings.put("mongodb-database-host", "localhost");
		settings.put("mongodb-database-port", String.valueOf(mongoPort));
		// With authentication off, the settings need no login or pwd.
		settings.put("mongodb-database-auth_enabled", "false");
		StorageLauncher launcher = new StorageLauncher();
		launcher.startRunner(new Configuration(settings));
		// getInfo must list the published address on its own tab-indented line.
		assertTrue(launcher.getInfo().contains("\t- " + address + "\n"));
		Storage launched = client(address);
		GJaxbQuery query = new GJaxbQuery();
		query.setCollection("empty");
		// A query on an unused collection returns an empty list, showing the launched endpoint
		// answers and reaches the database.
		assertTrue(launched.query(query).getAny().isEmpty());
		launcher.stopRunner();
		// After stopRunner the port must refuse connections; a successful connect fails the test,
		// and ConnectException is the expected outcome.
		try (Socket socket = new Socket("localhost", port)) {
			fail("the port still answers");
		} catch (ConnectException ex) {
			// the endpoint is closed
		}
	}

	@Test
	public void putFileIsStored() throws Exception {
		PutFileLoader loader = new PutFileLoader();
		Map<String, String> settings = new HashMap<>();
		// The loader is given the shared client's endpoint address under "storage".
		settings.put("storage", ((BindingProvider) storage).getRequestContext().get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY).toString());
		loader.setConfiguration(new Configuration(settings));
		// The first listened directory is created here so the file exists before polling starts.
		File dir = loader.listenedDirectories().get(0);
		dir.mkdirs();
		// A put request in the storage namespace for collection "files"; scan takes it once it is
		// older than 500 ms.
		Files.writeString(new File(dir, "put.xml").toPath(),
				"<put xmlns=\"http://www.emac.gind.fr/storage/\"><collection>files</collection><json xmlns=\"http://www.emac.gind.fr/json\">{\"name\":\"Alice\"}</json></put>");
		loader.startListening();
		try {
			// Checks up to 100 times, 100 ms apart, about 10 seconds, until the loader has stored
			// the document.
			for (int i = 0; i < 100 && query("files", "", null).isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertTrue(((Element) query("files", "", null).get(0)).getTextContent().contains("Alice"));
		} finally {
			// Stopping in finally ends the polling thread even when the assertion fails.
			loader.stopListening();
		}
	}
}
