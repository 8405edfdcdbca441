/*
 * SOAP client for the storage service: takes a generated port from StorageService, points it at
 * the given address by overriding the endpoint address in its request context, then forwards put
 * calls to it.
 */
package fr.belmerix.gind.storage.client;

import fr.belmerix.gind.storage.GJaxbPut;
import fr.belmerix.gind.storage.GJaxbPutResponse;
import fr.gind.emac.storage.Fault;
import fr.gind.emac.storage.Storage;
import fr.gind.emac.storage.StorageService;

import javax.xml.ws.BindingProvider;

public class StorageClient {

	private final Storage storage = new StorageService().getStorageEndpointSOAP();

	public StorageClient(String address) {
		((BindingProvider) storage).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address);
	}

	public GJaxbPutResponse put(GJaxbPut parameters) throws Fault {
		return storage.put(parameters);
	}
}
