/*
 * Tests the two static helpers of PrinterProtocol: localAddress, which turns an IPv4 literal into
 * an address only for private ranges, and label, which writes one TSPL job whose bytes are
 * compared exactly.
 */
package lt.ixtedor.gamyba;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class PrinterProtocolTest {
    @Test
    public void onlyLocalNetworkAddressesAreAccepted() throws IOException {
        for (String local : new String[] {"10.0.0.5", "172.16.1.2", "192.168.1.50"})
            assertEquals(local, PrinterProtocol.localAddress(local).getHostAddress());
        for (String other : new String[] {"8.8.8.8", "172.32.0.1", "127.0.0.1", "192.168.1.256", "spausdintuvas.local"})
            assertThrows(other, IOException.class, () -> PrinterProtocol.localAddress(other));
    }

    @Test
    public void labelIsWrittenAsTspl() throws IOException {
        byte[] bitmap = new byte[58 * 472];
        Arrays.fill(bitmap, (byte) 0x5a);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 464 dots give 58 bytes per row. At 8 dots per mm, 464 by 472 gives SIZE 58 mm,59 mm, and
        // 2 copies give PRINT 1,2.
        PrinterProtocol.label(out, 464, 472, bitmap, 2);
        ByteArrayOutputStream want = new ByteArrayOutputStream();
        want.writeBytes("SIZE 58 mm,59 mm\r\nDIRECTION 1\r\nREFERENCE 0,0\r\nCLS\r\nBITMAP 0,0,58,472,0,".getBytes(StandardCharsets.US_ASCII));
        want.writeBytes(bitmap);
        want.writeBytes("\r\nPRINT 1,2\r\n".getBytes(StandardCharsets.US_ASCII));
        assertArrayEquals(want.toByteArray(), out.toByteArray());
        // A 708-row bitmap is refused, as is a copy count of zero.
        assertThrows(IOException.class, () -> PrinterProtocol.label(out, 464, 708, new byte[58 * 708], 1));
        assertThrows(IOException.class, () -> PrinterProtocol.label(out, 464, 472, bitmap, 0));
    }
}
