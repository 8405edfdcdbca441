/*
 * Polls directories for XML files and hands each settled, not yet seen file to the subclass's load
 * method, but only if its root element matches getQName. startListening creates the directories
 * and schedules scan on one background thread every second. stopListening must come after
 * startListening, since listener is null until then. A file is recorded in seen before its root is
 * checked, so a rejected file or one whose load fails is not tried again by this loader.
 */
package fr.belmerix.gind.commons.utils.io;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public abstract class AbstractFileLoader {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractFileLoader.class.getName());

	/**
	 * Files already taken by scan; only the scan thread reads or changes it.
	 */
	private final Set<File> seen = new HashSet<>();
	private ScheduledExecutorService listener = null;

	public abstract void setConfiguration(Object conf) throws Exception;

	public abstract QName getQName();

	public abstract void load(File file) throws Exception;

	public abstract List<File> listenedDirectories();

	public void startListening() {
		for (File dir : listenedDirectories()) {
			dir.mkdirs();
		}
		listener = Executors.newSingleThreadScheduledExecutor();
		// Zero initial delay runs the first scan at once; a fixed delay means a slow load
		// postpones the next scan instead of overlapping it.
		listener.scheduleWithFixedDelay(this::scan, 0, 1, TimeUnit.SECONDS);
	}

	public void stopListening() {
		listener.shutdownNow();
	}

	private void scan() {
		for (File dir : listenedDirectories()) {
			File[] files = dir.listFiles();
			// listFiles returns null for a missing or unreadable directory, which becomes an empty
			// loop. The condition below short-circuits: a file modified less than 500 ms ago is
			// not added to seen and is retried later, while an older one is added before it is
			// parsed.
			for (File file : files == null ? new File[0] : files) {
				// a file still being written is taken at the next scan
				if (file.isFile() && file.lastModified() < System.currentTimeMillis() - 500 && seen.add(file) && accepts(file)) {
					try {
						load(file);
					} catch (Exception ex) {
						// A failing load is only logged; the loop goes on with the next file.
						LOG.error("Impossible to load file " + file + ": " + ex.getMessage(), ex);
					}
				}
			}
		}
	}

	private boolean accepts(File file) {
		try {
			// The whole file is parsed to reach its root, and any parse error makes the file
			// rejected.
			Element root = DOMUtil.getInstance().parse(file).getDocumentElement();
			// QName equality compares namespace URI and local name only, so the prefix used in the
			// file does not matter.
			return getQName().equals(new QName(root.getNamespaceURI(), root.getLocalName()));
		} catch (Exception ex) {
			return false;
		}
	}
}
