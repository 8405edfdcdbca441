/*
 * Runtime exception carrying only a message, so callers need not declare it.
 */
package fr.belmerix.gind.commons.utils.lang;

public class UncheckedException extends RuntimeException {

	public UncheckedException(String message) {
		super(message);
	}
}
