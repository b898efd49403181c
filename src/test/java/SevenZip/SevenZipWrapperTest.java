/*
 * Checks that SevenZipWrapper round trips both byte arrays and streams, and that its main prints
 * its sample sentence after the size line. The repetitive input makes sure compression really
 * shrinks the data.
 */
package SevenZip;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

/** Job 10: LZMA compression through SevenZipWrapper. */
public class SevenZipWrapperTest {

    @Test
    public void ArraysAndStreamsRoundTrip() {
        // Each repeat is 42 bytes, so the input is 840 bytes of near-identical text, and the
        // packed form has to come out smaller.
        byte[] data = "cookies, cookies, cookies and more cookies".repeat(20).getBytes(StandardCharsets.UTF_8);
        byte[] packed = SevenZipWrapper.Compress(data);
        assertTrue(packed.length < data.length);
        assertArrayEquals(data, SevenZipWrapper.Decompress(packed));

        ByteArrayOutputStream streamPacked = new ByteArrayOutputStream();
        SevenZipWrapper.Compress(new ByteArrayInputStream(data), streamPacked);
        ByteArrayOutputStream streamUnpacked = new ByteArrayOutputStream();
        SevenZipWrapper.Decompress(new ByteArrayInputStream(streamPacked.toByteArray()), streamUnpacked);
        assertArrayEquals(data, streamUnpacked.toByteArray());
    }

    @Test
    public void MainRoundTripsItsSentence() {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is swapped to capture what main prints; the finally block restores it even if
        // main throws, so later tests still print normally.
        System.setOut(new PrintStream(printed));
        try {
            SevenZipWrapper.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The size line must be followed directly by a newline and the start of the decompressed
        // sentence.
        assertTrue(printed.toString().contains("final size:195\nthe quick brown fox"));
    }
}
