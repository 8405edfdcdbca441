/*
 * Converts between DOM documents and JAXB objects through one shared instance that caches a
 * JAXBContext per class, as building a context is costly.
 */
package fr.belmerix.gind.marshaller;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.w3c.dom.Document;

public class XMLJAXBContext {

	private static final XMLJAXBContext INSTANCE = new XMLJAXBContext();

	private final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<>();

	public static XMLJAXBContext getInstance() {
		return INSTANCE;
	}

	private JAXBContext context(Class<?> clazz) throws JAXBException {
		JAXBContext context = contexts.get(clazz);
		// Lookup and put are separate steps, so two threads may both build a context for one
		// class; the later put wins and either context serves.
		if (context == null) {
			context = JAXBContext.newInstance(clazz);
			contexts.put(clazz, context);
		}
		return context;
	}

	public <T> T unmarshallDocument(Document doc, Class<T> clazz) throws Exception {
		// Unmarshalling against the given class accepts a root element not declared for it;
		// getValue drops the JAXBElement wrapper.
		return context(clazz).createUnmarshaller().unmarshal(doc, clazz).getValue();
	}

	public Document marshallAnyElement(Object element) throws Exception {
		Document doc = DOMUtil.getInstance().newDocument();
		// The object's runtime class selects the context, and the marshalled tree becomes the
		// children of a new empty document.
		context(element.getClass()).createMarshaller().marshal(element, doc);
		return doc;
	}
}
