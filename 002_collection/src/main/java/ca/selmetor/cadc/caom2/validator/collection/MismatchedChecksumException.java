/*
 * A checked exception holding only a text message, so any method that throws it must declare it.
 */
package ca.selmetor.cadc.caom2.validator.collection;

public class MismatchedChecksumException extends Exception {

    private static final long serialVersionUID = 1L;

    public MismatchedChecksumException(final String message) {
        super(message);
    }
}
