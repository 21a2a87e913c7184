// Stand-in for an ESC/POS network printer (not the real device): prints what it is sent as
// receipt lines. Start: java stubs/PrinterStub.java [port] [ok|near-end|end]
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

public class PrinterStub {
    static final Charset CP1252 = Charset.forName("windows-1252");
    static byte paperStatus = 0;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        if (args.length > 1) {
            paperStatus = (byte) (args[1].equals("end") ? 4 : args[1].equals("near-end") ? 3 : 0);
        }
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("Printer stand-in on port " + port + ", paper status " + paperStatus);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    static void serve(Socket socket) {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int[] image = {0, 0}; // width, height of the bands received so far
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                int b = in.readUnsignedByte();
                if (b == 0x1B) {
                    int c = in.readUnsignedByte();
                    if (c == '*') {
                        int mode = in.readUnsignedByte();
                        int width = in.readUnsignedByte() + 256 * in.readUnsignedByte();
                        in.readFully(new byte[mode >= 32 ? width * 3 : width]);
                        image[0] = width;
                        image[1] += mode >= 32 ? 24 : 8;
                        continue;
                    }
                    if (c == '3' || c == '!' || c == 'a' || c == 't' || c == 'r' || c == 'C') {
                        in.readUnsignedByte();
                    } else if (c == 'c') {
                        in.readFully(new byte[2]);
                    } else if (c == 'p') {
                        print(line, image, in.readUnsignedByte() == '1' ? "[drawer pin 5]" : "[drawer pin 2]");
                        in.readFully(new byte[2]);
                    }
                } else if (b == 0x1D) {
                    int c = in.readUnsignedByte();
                    if (c == 'r') {
                        // The n byte is read but never looked at, so every GS r request gets the
                        // fixed paper status set at start; an ESC/POS printer answers GS r 2 with
                        // the drawer connector status and reports paper from its sensors.
                        in.readUnsignedByte();
                        out.write(paperStatus);
                    } else if (c == 'I') {
                        String[] details = {"1.00 STUB", "STAND-IN", "STUB-PRINTER", "SN0001"};
                        out.write(("_" + details[in.readUnsignedByte() - 'A'] + "\0").getBytes(CP1252));
                    } else if (c == 'V') {
                        // Two bytes are always taken after GS V here; in ESC/POS only m of 65 or
                        // 66 carries a second byte, while 0, 1, 48 and 49 have none.
                        in.readFully(new byte[2]);
                        print(line, image, "[cut]");
                    } else if (c == 'B') {
                        in.readUnsignedByte();
                    } else if (c == '(') {
                        int function = in.readUnsignedByte();
                        byte[] data = new byte[in.readUnsignedByte() + 256 * in.readUnsignedByte()];
                        in.readFully(data);
                        if (function == 'k' && data[1] == 80) {
                            print(line, image, "[qr " + new String(data, 3, data.length - 3, CP1252) + "]");
                        } else if (function == 'H') {
                            // process id reply: header, identifier, the four id bytes, NUL
                            out.write(new byte[]{0x37, 0x22, data[2], data[3], data[4], data[5], 0});
                            print(line, image, "[process id " + new String(data, 2, 4, CP1252) + "]");
                        }
                    }
                    out.flush();
                } else if (b == '\n') {
                    if (line.size() > 0 || image[1] == 0) {
                        print(line, image, "");
                    }
                } else if (b >= 0x20) {
                    line.write(b);
                }
            }
        } catch (EOFException e) {
            if (line.size() > 0 || image[1] > 0) {
                print(line, image, "");
            }
        } catch (Exception e) {
            System.out.println("printer: " + e);
        }
    }

    // Prints the pending image marker and text line, then the given marker
    static void print(ByteArrayOutputStream line, int[] image, String marker) {
        if (image[1] > 0) {
            System.out.println("[image " + image[0] + "x" + image[1] + "]");
            image[1] = 0;
        }
        if (line.size() > 0 || marker.isEmpty()) {
            System.out.println(line.toString(CP1252));
            line.reset();
        }
        if (!marker.isEmpty()) {
            System.out.println(marker);
        }
    }
}
