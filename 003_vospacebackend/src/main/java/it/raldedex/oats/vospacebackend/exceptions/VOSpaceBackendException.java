package it.raldedex.oats.vospacebackend.exceptions;

/**
 * Checked exception raised by the backend, carrying a message from ExceptionMessage.
 */
public class VOSpaceBackendException extends Exception {

	/**
	 * Fixed serial id. Change it only when the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

	public VOSpaceBackendException(final String message) {
		super(message);
	}
}
