/*
 * Publishes web service implementations at addresses built from a shared context map, and stops
 * them together. start must be called first: it stores the context that registerWSImplementation
 * reads for "host" and "port", then calls onInit, where a subclass can register its services.
 */
package fr.belmerix.gind.commons.utils.ws;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.ws.Endpoint;

import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;

public abstract class SPIWebServicePrimitives {

	private Map<String, Object> context = null;
	private final Map<String, Endpoint> endpoints = new LinkedHashMap<>();

	public abstract void onInit(Map<String, Object> context);

	public void start(Map<String, Object> context) {
		this.context = context;
		onInit(context);
	}

	public void registerWSImplementation(String serviceName, Object implementation) {
		String address = "http://" + context.get("host") + ":" + context.get("port") + "/" + serviceName;
		// LinkedHashMap keeps registration order, which getAllAddresses and stop follow.
		endpoints.put(address, Endpoint.publish(address, implementation));
	}

	public List<String> getAllAddresses() {
		return new ArrayList<>(endpoints.keySet());
	}

	public void stop() {
		for (Endpoint endpoint : endpoints.values()) {
			endpoint.stop();
		}
		endpoints.clear();
		// After the endpoints stop, the Jetty engine for the port is destroyed as well; the "port"
		// value must parse as an integer.
		JettyHTTPServerEngineFactory.destroyForPort(Integer.parseInt(context.get("port").toString()));
	}
}
