/*
 * SOAP implementation of the storage endpoint over one MongoDB database. The constructor opens a
 * client from a context map and selects the database named there, and each operation then works on
 * the collection named in its request. put and update take JSON text carried in a json element of
 * the json namespace. get, query and remove return records as JSON wrapped in CDATA inside result
 * elements, and each operation logs a failure and rethrows it as a Fault. The client and database
 * are shared by all operations until stop closes the client.
 */
package fr.belmerix.gind.storage.mongodb;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import fr.belmerix.gind.commons.utils.jaxb.JSONJAXBContext;
import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.storage.GJaxbGet;
import fr.belmerix.gind.storage.GJaxbGetResponse;
import fr.belmerix.gind.storage.GJaxbPut;
import fr.belmerix.gind.storage.GJaxbPutResponse;
import fr.belmerix.gind.storage.GJaxbQuery;
import fr.belmerix.gind.storage.GJaxbQueryResponse;
import fr.belmerix.gind.storage.GJaxbRemove;
import fr.belmerix.gind.storage.GJaxbRemoveResponse;
import fr.belmerix.gind.storage.GJaxbUpdate;
import fr.belmerix.gind.storage.GJaxbUpdateResponse;
import fr.gind.emac.storage.Fault;
import fr.gind.emac.storage.Storage;

import java.io.ByteArrayInputStream;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;
import javax.xml.namespace.QName;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

@WebService(serviceName = "storageService", portName = "storageEndpointSOAP", targetNamespace = "http://www.emac.gind.fr/storage/", wsdlLocation = "classpath:wsdl/gind-storage.wsdl", endpointInterface = "fr.gind.emac.storage.Storage")
public class StorageImpl implements Storage {

	private static final Logger LOG = LoggerFactory.getLogger(StorageImpl.class.getName());

	private MongoClient client = null;
	private MongoDatabase db = null;

	/**
	 * The context must hold the keys checked by createMongoClient; the database name is read again
	 * here to select the database.
	 */
	public StorageImpl(Map<String, Object> context) throws UnknownHostException {

		this.client = createMongoClient(context);

		String database_name = (String) context.get("mongodb-database-name");
		this.db = client.getDatabase(database_name);
	}

	/**
	 * Host, port, name and auth flag must all be present, otherwise an UncheckedException naming
	 * the missing key is thrown before any connection is made. The port is cast to String and
	 * parsed, so "27017" gives 27017 while an Integer value fails the cast. The auth flag goes
	 * through toString, so both Boolean and "true"/"false" strings work; Boolean.valueOf yields
	 * true only for "true" in any case, so any other text disables authentication.
	 */
	public static MongoClient createMongoClient(Map<String, Object> context) {
		MongoClient client = null;

		if (context.get("mongodb-database-host") == null)
			throw new UncheckedException("Configuration Error: mongodb-database-host cannot be null!!!");
		if (context.get("mongodb-database-port") == null)
			throw new UncheckedException("Configuration Error: mongodb-database-port cannot be null!!!");
		if (context.get("mongodb-database-name") == null)
			throw new UncheckedException("Configuration Error: mongodb-database-name cannot be null!!!");
		if (context.get("mongodb-database-auth_enabled") == null)
			throw new UncheckedException("Configuration Error: mongodb-database-auth_enabled cannot be null!!!");

		String database_host = (String) context.get("mongodb-database-host");
		int database_port = Integer.parseInt((String) context.get("mongodb-database-port"));
		String database_name = (String) context.get("mongodb-database-name");
		boolean database_auth_enabled = Boolean.valueOf(context.get("mongodb-database-auth_enabled").toString());

		// Reads go to a secondary member when one is available and fall back to the primary
		// otherwise.
		MongoClientOptions options = MongoClientOptions.builder().readPreference(ReadPreference.secondaryPreferred())
				.build();

		// With authentication on, login and pwd become required as well, and the credential is
		// scoped to the configured database name.
		if (database_auth_enabled) {
			if (context.get("mongodb-database-login") == null)
				throw new UncheckedException("Configuration Error: mongodb-database-login cannot be null!!!");
			if (context.get("mongodb-database-pwd") == null)
				throw new UncheckedException("Configuration Error: mongodb-database-pwd cannot be null!!!");

			String database_login = (String) context.get("mongodb-database-login");
			String database_pwd = (String) context.get("mongodb-database-pwd");

			MongoCredential credential = MongoCredential.createCredential(database_login, database_name,
					database_pwd.toCharArray());

			client = new MongoClient(new ServerAddress(database_host, database_port), Arrays.asList(credential), options);
		} else {
			client = new MongoClient(new ServerAddress(database_host, database_port), options);
		}

		return client;
	}

	@Override
	public GJaxbRemoveResponse remove(GJaxbRemove parameters) throws Fault {
		LOG.debug("Executing operation remove");
		try {
			MongoCollection<Document> coll = this.db.getCollection(parameters.getCollection());
			if (coll == null)
				throw new Fault("Impossible to find collection corresponding to this name: " + parameters.getCollection());

			// The id must be a 24-hex-character ObjectId string, or the ObjectId constructor
			// throws and the caller gets a Fault. findOneAndDelete returns the deleted document,
			// so the response carries what was removed; when nothing matches, the response has no
			// any content.
			Document obj = coll.findOneAndDelete(new Document("_id", new ObjectId(parameters.getId())));

			GJaxbRemoveResponse _return = new GJaxbRemoveResponse();
			if (obj != null) {
				// CDATA keeps the JSON's quotes and braces from being read as markup; the string
				// is parsed back into a DOM so its root element can be set as the response
				// content.
				String json = "<result><![CDATA[" + obj.toJson() + "]]></result>";
				_return.setAny(DOMUtil.getInstance().parse(new ByteArrayInputStream(json.getBytes("UTF-8"))).getDocumentElement());
			}
			return _return;
		} catch (Throwable ex) {
			LOG.error(ex.getMessage(), ex);
			throw new Fault(ex.getMessage(), ex);
		}
	}

	@Override
	public GJaxbPutResponse put(GJaxbPut parameters) throws Fault {
		LOG.debug("Executing operation put ");
		try {
            if(parameters.getCollection()==null)
                throw new Fault("collection name cannot be null!!!");

			LOG.debug("put on collection: " + parameters.getCollection());
			MongoCollection<Document> coll = this.db.getCollection(parameters.getCollection());
			if (coll == null) {
				this.db.createCollection(parameters.getCollection());
				coll = this.db.getCollection(parameters.getCollection());
				LOG.debug("Create collection: " + parameters.getCollection());

			}

			String json = null;
			if (parameters.getAny() instanceof Element) {
				org.w3c.dom.Document doc = DOMUtil.getInstance().newDocument();
				// adoptNode moves the element into a fresh document so that it becomes the
				// document element.
				doc.appendChild(doc.adoptNode((Element) parameters.getAny()));
				QName rootElmt = new QName(doc.getDocumentElement().getNamespaceURI(), doc.getDocumentElement().getLocalName());
				if (rootElmt.equals(new QName("http://www.emac.gind.fr/json", "json"))) {
					json = doc.getDocumentElement().getTextContent();
				} else {
					throw new Fault("unmarshalling json not take into account");
				}
			} else {
				throw new Fault("Type unsupported to insert document in database: " + parameters.getAny());
			}
			
			// Empty json document is not allowed
			if(json==null){
				throw new Fault("JSON document cannot be empty: " + json);
			}

			// After trimming, newlines, tabs, carriage returns and backspaces are stripped so the
			// JSON is logged on one line.
			LOG.debug("put json request in database: " + json.trim().replaceAll("\n", "").replaceAll("\t", "").replaceAll("\r", "").replaceAll("\b", ""));
			GJaxbPutResponse _return = new GJaxbPutResponse();
			try {
				// insertOne adds an _id to a document that lacks one, so reading it back after the
				// insert returns the generated ObjectId as hex; a client-supplied _id is returned
				// through its toString.
				Document doc = Document.parse(json);
				coll.insertOne(doc);
				String id = doc.get("_id").toString();
				_return.setId(id);

				return _return;
			} catch (Exception ex) {
				LOG.error(ex.getMessage(), ex);
				throw new Fault(ex.getMessage(), ex);
			}
		} catch (Throwable ex) {
			LOG.error(ex.getMessage(), ex);
			throw new Fault(ex.getMessage(), ex);
		}
	}

	@Override
	public GJaxbQueryResponse query(GJaxbQuery parameters) throws Fault {
		LOG.debug("Executing operation query");
		try {
			GJaxbQueryResponse _return = new GJaxbQueryResponse();

			MongoCollection<Document> coll = this.db.getCollection(parameters.getCollection());
			if (coll != null) {
				LOG.debug("json query: " + parameters.getQuery() + " on thread: " + Thread.currentThread().getId());
				MongoCursor<Document> cursor = null;

				// A null or blank query lists the whole collection. Otherwise the text is parsed
				// as a JSON filter, and a non-blank sort such as {"name": 1} orders the results by
				// ascending name.
				if (parameters.getQuery() != null && !parameters.getQuery().trim().isEmpty()) {
					Document query = Document.parse(parameters.getQuery());
					if (parameters.getProjection() != null) {
						Document projection = Document.parse(parameters.getProjection());
						LOG.debug("json projection: " + parameters.getProjection() );
						throw new Exception("Not implemented!!!");
					} else {
						if (parameters.getSort() != null && !parameters.getSort().trim().isEmpty()) {
							Document sort = Document.parse(parameters.getSort());
							cursor = coll.find(query).sort(sort).iterator();
						} else {
							cursor = coll.find(query).iterator();
						}
					}
				} else {
					cursor = coll.find().iterator();
				}

				// The finally block closes the cursor even if converting a document fails partway
				// through.
				try {
					while (cursor.hasNext()) {
						Document obj = cursor.next();

						String json = "<result><![CDATA[" + obj.toJson() + "]]></result>";
						// Each document becomes its own result element, added in cursor order.
						_return.getAny().add(
								DOMUtil.getInstance().parse(new ByteArrayInputStream(json.getBytes("UTF-8"))).getDocumentElement());

					}
				} finally {
					cursor.close();
				}
				LOG.debug("json query response: " + XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(_return)) + " on thread: " + Thread.currentThread().getId());
			} else {
				LOG.warn("this collection '" + parameters.getCollection() + "' does not exist");
			}
			return _return;
		} catch (Throwable ex) {
			LOG.error(ex.getMessage(), ex);
			throw new Fault(ex.getMessage(), ex);
		}
	}

	@Override
	public GJaxbGetResponse get(GJaxbGet parameters) throws Fault {
		LOG.debug("Executing operation get");
		try {
			MongoCollection<Document> coll = this.db.getCollection(parameters.getCollection());
			if (coll == null)
				throw new Fault("Impossible to find collection corresponding to this name: " + parameters.getCollection());

			// first() yields null when no document has this id, which leaves the response empty
			// rather than raising a Fault.
			Document obj = coll.find(new Document("_id", new ObjectId(parameters.getId()))).first();

			GJaxbGetResponse _return = new GJaxbGetResponse();
			if (obj != null) {
				String json = "<result><![CDATA[" + obj.toJson() + "]]></result>";
				_return.setAny(DOMUtil.getInstance().parse(new ByteArrayInputStream(json.getBytes("UTF-8"))).getDocumentElement());
			}

			return _return;
		} catch (Throwable ex) {
			LOG.error(ex.getMessage(), ex);
			throw new Fault(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Flattens one level: each key becomes path+key mapped to its value's string form. For
	 * example, {"a":1,"b":{"c":2}} with path "p." gives "p.a"→"1" and "p.b"→"{\"c\":2}"; deeper
	 * objects stay as JSON text for the caller to parse.
	 */
	private Map<String,String> createSetForUpdate(JSONObject json, String path){
		Map<String,String> parameters = new HashMap<String, String>();

		for(String key : json.keySet()){
			parameters.put(path+key, json.get(key).toString());
		}
		
		return parameters;
	}
	
    /**
     * Document.parse accepts only objects, so the text is wrapped as the value of a "list" field.
     * A JSON array such as [{"x":1}] comes back as a one-element list, and any non-array value
     * yields null.
     */
    public static List<Document> toListOfDocuments(String json) {
    	Document doc = Document.parse("{ \"list\":"+json+"}");
    	
    	Object list = doc.get("list");
    	if(list instanceof List<?>){
    		return (List<Document>) doc.get("list");
    	}
    	return null;
    }
	
	@Override
	public GJaxbUpdateResponse update(GJaxbUpdate parameters) throws Fault {
		LOG.debug("Executing operation update");
		try {
            if(parameters.getCollection()==null)
                throw new Fault("collection name cannot be null!!!");

			MongoCollection<Document> coll = this.db.getCollection(parameters.getCollection());
			if (coll == null)
				throw new Fault("Impossible to find collection: " + parameters.getCollection());

			String json = null;
			if (parameters.getAny() instanceof Element) {
				org.w3c.dom.Document doc = DOMUtil.getInstance().newDocument();
				doc.appendChild(doc.adoptNode((Element) parameters.getAny()));
				QName rootElmt = new QName(doc.getDocumentElement().getNamespaceURI(), doc.getDocumentElement().getLocalName());
				if (rootElmt.equals(new QName("http://www.emac.gind.fr/json", "json"))) {
					json = doc.getDocumentElement().getTextContent();
				} else {
					throw new Fault("unmarshalling json not take into account");
				}
			} else {
				throw new Fault("Type unsupported to insert document in database: " + parameters.getAny());
			}

			// Empty json document is not allowed
			if(json==null){
				throw new Fault("JSON document cannot be empty: " + json);
			}			

			LOG.debug("put json request in database: " + json.trim().replaceAll("\n", "").replaceAll("\t", "").replaceAll("\r", "").replaceAll("\b", ""));
			GJaxbUpdateResponse _return = new GJaxbUpdateResponse();
			try {
				JSONObject jsonObj = new JSONObject(json);
				// This branch handles a single top-level key that is not an operator and whose
				// value is an object, e.g. {"profile":{"name":"a","tags":[{"t":1}]}}. Each inner
				// field is then set by its dotted path ("profile.name", "profile.tags"), so
				// sibling fields already under profile are kept instead of replaced. Each field is
				// written by its own updateOne call.
				if(jsonObj.keySet().size()==1 && !jsonObj.keySet().iterator().next().startsWith("$") && jsonObj.optJSONObject(jsonObj.keySet().iterator().next()) != null){
					Map<String,String> sets = createSetForUpdate(jsonObj.getJSONObject(jsonObj.keySet().iterator().next()),jsonObj.keySet().iterator().next()+".");					
					for(Map.Entry<String,String> set : sets.entrySet()){
						// Values that JSONJAXBContext accepts as JSON are stored as structures,
						// with arrays becoming lists of documents and objects becoming parsed
						// Documents; all other values are stored as strings.
						if(JSONJAXBContext.isJSONValid(set.getValue())){
							if(JSONJAXBContext.isJSONArrayValid(set.getValue())){
								this.db.getCollection(parameters.getCollection()).updateOne(Filters.eq("_id", new ObjectId(parameters.getId())), Updates.set(set.getKey(), toListOfDocuments(set.getValue())));
							}
							else {
								this.db.getCollection(parameters.getCollection()).updateOne(Filters.eq("_id", new ObjectId(parameters.getId())), Updates.set(set.getKey(), Document.parse(set.getValue())));							
							}
						}
						else {
							this.db.getCollection(parameters.getCollection()).updateOne(Filters.eq("_id", new ObjectId(parameters.getId())), Updates.set(set.getKey(), set.getValue()));														
						}
					}					
				}
				else {
					// Any other shape, including several top-level keys or operator documents such
					// as {"$inc":{"n":1}}, is applied as a single updateOne on the id.
					Document update = Document.parse(json);
					// a document without update operators sets its fields
					if (update.keySet().stream().noneMatch(key -> key.startsWith("$"))) {
						update = new Document("$set", update);
					}
					coll.updateOne(new Document("_id",new ObjectId(parameters.getId())), update);
				}
				// The requested id is echoed back without checking whether updateOne matched a
				// document.
				_return.setId(parameters.getId());

				return _return;
			} catch (Throwable ex) {
				LOG.error(ex.getMessage(), ex);
				throw new Fault(ex.getMessage(), ex);
			}
		} catch (Exception ex) {
			LOG.error(ex.getMessage(), ex);
			throw new Fault(ex.getMessage(), ex);
		}
	}

	/**
	 * Closes the client opened in the constructor; StorageWebService.stop calls this after
	 * stopping the endpoints.
	 */
	public void stop() {
		this.client.close();
	}
}
