/*
 * Checks a printer's IPv4 address and writes one label job to a stream as ASCII commands with a
 * raw bitmap. localAddress parses the dotted string itself and accepts only private, non-loopback
 * addresses. label checks the size and copy count, then sends setup, the bitmap and the print
 * command in that order.
 */
package lt.ixtedor.gamyba;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public final class PrinterProtocol {
    public static InetAddress localAddress(String raw) throws IOException {
        // The pattern allows values up to 999, so each octet is range-checked below; building from
        // bytes avoids any name lookup.
        if (!raw.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) throw new IOException("Įrašykite spausdintuvo IPv4 adresą.");
        String[] parts = raw.split("\\.");
        byte[] octets = new byte[4];
        for (int i = 0; i < 4; i++) {
            int v = Integer.parseInt(parts[i]);
            if (v > 255) throw new IOException("Netinkamas IP adresas.");
            octets[i] = (byte) v;
        }
        InetAddress address = InetAddress.getByAddress(octets);
        if (!address.isSiteLocalAddress() || address.isLoopbackAddress())
            throw new IOException("Naudokite vietinio tinklo spausdintuvo adresą (192.168…, 10… arba 172.16–31…).");
        return address;
    }

    public static void label(OutputStream out, int width, int height, byte[] bitmap, int copies) throws IOException {
        // Only two exact sizes pass; 464x472 gives 58 bytes per row and needs a 27376-byte bitmap,
        // and any other size yields 0 and is rejected.
        int labelWidth = width == 464 && height == 472 ? 464 : width == 696 && height == 708 ? 696 : 0;
        if (labelWidth == 0 || bitmap.length != labelWidth / 8 * height || copies < 1 || copies > 1000)
            throw new IOException("Netinkamas lipduko dydis arba kiekis.");
        int bytesPerRow = labelWidth / 8;

        out.write(("SIZE 58 mm,59 mm\r\n"
                + "DIRECTION 1\r\nREFERENCE 0,0\r\nCLS\r\n")
                .getBytes(StandardCharsets.US_ASCII));

        out.write(("BITMAP 0,0," + bytesPerRow + "," + height + ",0,").getBytes(StandardCharsets.US_ASCII));
        out.write(bitmap);
        out.write(("\r\nPRINT 1," + copies + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}
