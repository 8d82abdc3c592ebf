/*
 * A checked exception with a message and no cause; the message passes unchanged to Exception.
 */
package ca.selmetor.cadc.caom2.validator.collection;

public class ObservationValidatorException extends Exception {

    private static final long serialVersionUID = 1L;

    public ObservationValidatorException(final String message) {
        super(message);
    }
}
