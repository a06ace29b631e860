package lt.ixtedor.gamyba;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public final class PrinterProtocol {
    public static InetAddress localAddress(String raw) throws IOException {
        if (!raw.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) throw new IOException("Įrašykite spausdintuvo IPv4 adresą.");
        String[] parts = raw.split("\\.");
        byte[] octets = new byte[4];
        for (int i = 0; i < 4; i++) {
            int v = Integer.parseInt(parts[i]);
            // The pattern allows values up to 999, so each octet is range-checked here.
            if (v > 255) throw new IOException("Netinkamas IP adresas.");
            octets[i] = (byte) v;
        }
        InetAddress address = InetAddress.getByAddress(octets);
        if (!address.isSiteLocalAddress() || address.isLoopbackAddress())
            throw new IOException("Naudokite vietinio tinklo spausdintuvo adresą (192.168…, 10… arba 172.16–31…).");
        return address;
    }

    public static void label(OutputStream out, int wd, int hg, byte[] srcRaw, int qty) throws IOException {
        // Only two label sizes are accepted; any other pair yields 0, which the check below
        // rejects.
        int lblW = wd == 464 && hg == 472 ? 464 : wd == 696 && hg == 708 ? 696 : 0;
        // Raw data must be one bit per dot, packed row by row, e.g. 464 / 8 = 58 bytes × 472 rows
        // = 27376 bytes.
        if (lblW == 0 || srcRaw.length != lblW / 8 * hg || qty < 1 || qty > 1000)
            throw new IOException("Netinkamas lipduko dydis arba kiekis.");
        int bpr = lblW / 8;

        out.write(("SIZE 58 mm,59 mm\r\n"
                + "DIRECTION 1\r\nREFERENCE 0,0\r\nCLS\r\n")
                .getBytes(StandardCharsets.US_ASCII));

        // The bitmap bytes follow this comma directly, with no line break.
        out.write(("BITMAP 0,0," + bpr + "," + hg + ",0," ).getBytes(StandardCharsets.US_ASCII));
        out.write(srcRaw);
        out.write(("\r\nPRINT 1," + qty + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}
