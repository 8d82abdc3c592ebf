package it.raldedex.oats.vospacebackend.exceptions;

/**
 * Readable messages for the error keys of the backend.
 */
public class ExceptionMessage {

	public ExceptionMessage() {
	}

	/**
	 * @param key the error key
	 * @return the message of the key, or the key itself when it is not known
	 */
	public static String getMessage(String key) {
		// A null key throws NullPointerException, as any switch on a String does.
		switch (key) {
			case "UNABLE_TO_GET_DB_CONNECTION":
				return "Unable to get a connection to the metadata database";
			case "ERROR_DISABLING_DB_AUTOCOMMIT":
				return "Error disabling autocommit on the metadata database connection";
			case "DB_OPERATION_NOT_RECOGNIZED":
				return "Database operation not recognized";
			case "DATABASE_DRIVER_NOT_FOUND":
				return "Database driver not found: no DataSource is bound under the JNDI name";
			// Unknown keys come back unchanged.
			default:
				return key;
		}
	}
}
