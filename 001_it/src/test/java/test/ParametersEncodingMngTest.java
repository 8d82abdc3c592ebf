/*
 * Captures what ParametersEncodingMng.main prints by swapping System.out, restoring it in a
 * finally block, and passes only if some printed line is exactly "VALID".
 */
package test;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ParametersEncodingMngTest {

    @Test
    public void signatureIsVerified() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Auto-flush pushes every println into the buffer before it is read.
        System.setOut(new PrintStream(printed, true));
        try {
            ParametersEncodingMng.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // On failure, the captured output is the assertion message.
        assertTrue(printed.toString(), printed.toString().lines().anyMatch("VALID"::equals));
    }
}
