/*
 * Holds the default MongoDB port number.
 */
package fr.belmerix.gind.storage.client;

public interface MongoConstant {

	int DEFAULT_MONGODB_PORT = 27017;
}
