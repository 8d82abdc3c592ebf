/*
 * Checks that MismatchedChecksumException and ObservationValidatorException each keep the message
 * passed to their constructor and can be thrown and caught as their own types.
 */
package ca.selmetor.cadc.caom2.validator.collection;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ValidatorExceptionsTest {

    @Test
    public void exceptionsCarryTheirMessage() {
        try {
            // Any exception other than this exact type escapes the catch and fails the test.
            throw new MismatchedChecksumException("checksum mismatch");
        } catch (MismatchedChecksumException e) {
            assertEquals("checksum mismatch", e.getMessage());
        }
        try {
            throw new ObservationValidatorException("invalid observation");
        } catch (ObservationValidatorException e) {
            assertEquals("invalid observation", e.getMessage());
        }
    }
}
