/*
 * Shared namespace-aware DOM parsing and document creation from one factory. Each call asks the
 * factory for a new DocumentBuilder, so no builder is shared between calls.
 */
package fr.belmerix.gind.commons.utils.xml;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class DOMUtil {

	private static final DOMUtil INSTANCE = new DOMUtil();

	private final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

	private DOMUtil() {
		// Without namespace awareness getLocalName returns null for parsed elements, which would
		// break the root checks that read namespace URI and local name.
		factory.setNamespaceAware(true);
	}

	public static DOMUtil getInstance() {
		return INSTANCE;
	}

	private DocumentBuilder builder() throws Exception {
		return factory.newDocumentBuilder();
	}

	public Document parse(File file) throws Exception {
		return builder().parse(file);
	}

	public Document parse(InputStream input) throws Exception {
		return builder().parse(input);
	}

	public Document newDocument() throws Exception {
		return builder().newDocument();
	}
}
