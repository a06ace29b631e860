// Stand-in for a TSC network label printer, a device that these machines lack. It takes TSPL over
// TCP as PrinterProtocol.label writes it and records each label: a line on standard output with its
// size in dots and its copies, and its bitmap as a PBM image in the given folder.
// Run: java TscPrinter.java ADDRESS PORT FOLDER (stubs/tsc-printer/start.sh does, as the printer).
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class TscPrinter {
    static int labels;

    public static void main(String[] args) throws IOException {
        Path folder = Files.createDirectories(Path.of(args[2]));
        try (ServerSocket server = new ServerSocket()) {
            server.bind(new InetSocketAddress(args[0], Integer.parseInt(args[1])));
            System.out.println("listening on " + args[0] + ":" + args[1]);
            while (true) {
                try (Socket client = server.accept()) {
                    client.setSoTimeout(30000);
                    job(new BufferedInputStream(client.getInputStream()), folder);
                } catch (IOException | RuntimeException e) {
                    System.out.println("malformed job, connection closed: " + e);
                }
            }
        }
    }

    static void job(InputStream in, Path folder) throws IOException {
        byte[] bitmap = null;
        int bytesPerRow = 0, rows = 0;
        for (String line; (line = line(in)) != null; ) {
            String[] command = line.split(" ", 2);
            switch (command[0]) {
                case "": case "SIZE": case "DIRECTION": case "REFERENCE": case "CLS":
                    break;
                case "BITMAP": // BITMAP x,y,bytesPerRow,rows,mode, then the raw rows
                    String[] p = command[1].split(",");
                    bytesPerRow = Integer.parseInt(p[2]);
                    rows = Integer.parseInt(p[3]);
                    bitmap = in.readNBytes(bytesPerRow * rows);
                    if (bitmap.length < bytesPerRow * rows) throw new IOException("bitmap cut short");
                    break;
                case "PRINT": // PRINT sets,copies
                    if (bitmap == null) throw new IOException("PRINT without a BITMAP");
                    String[] n = command[1].split(",");
                    int copies = Integer.parseInt(n[0]) * (n.length > 1 ? Integer.parseInt(n[1]) : 1);
                    Path image = folder.resolve("label-" + ++labels + ".pbm");
                    byte[] header = ("P4\n" + bytesPerRow * 8 + " " + rows + "\n").getBytes(StandardCharsets.US_ASCII);
                    byte[] pbm = new byte[header.length + bitmap.length];
                    System.arraycopy(header, 0, pbm, 0, header.length);
                    // In TSPL a 0 bit prints a dot; in PBM a 1 bit is black.
                    for (int i = 0; i < bitmap.length; i++) pbm[header.length + i] = (byte) ~bitmap[i];
                    Files.write(image, pbm);
                    System.out.println("label " + labels + ": " + bytesPerRow * 8 + " x " + rows + " dots, " + copies + " copies, " + image);
                    bitmap = null;
                    break;
                default:
                    throw new IOException("unknown command: " + line);
            }
        }
    }

    /** One command line; the BITMAP line ends at its fifth comma, where the raw rows begin. */
    static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                if (line.length() == 0) return null;
                throw new IOException("job cut short");
            }
            if (c != '\r') line.append((char) c);
            if (line.length() > 200) throw new IOException("line too long");
            if (line.indexOf("BITMAP ") == 0 && line.chars().filter(ch -> ch == ',').count() == 5) break;
        }
        return line.toString();
    }
}
