package org.valrotor.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

class PrinterTest {

    /** A network printer: records what each connection sends, answers GS r with a status and GS I. */
    static class Printer implements AutoCloseable {
        final ServerSocket server;
        final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        final Thread thread;

        Printer(int port, int paperStatus) throws Exception {
            // The printer is bound to loopback only. Port 0 takes any free port; the PnP test
            // passes 9100.
            server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            thread = new Thread(() -> {
                // Serves one connection after another. Once the server socket is closed, accept
                // throws and the thread returns.
                while (true) {
                    try (Socket socket = server.accept()) {
                        InputStream in = socket.getInputStream();
                        OutputStream out = socket.getOutputStream();
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        int b;
                        while ((b = in.read()) >= 0) {
                            byte[] sofar = bytes.toByteArray();
                            if (sofar.length >= 2 && sofar[sofar.length - 2] == 29 && sofar[sofar.length - 1] == 'r') {
                                out.write(paperStatus);
                            } else if (sofar.length >= 2 && sofar[sofar.length - 2] == 29 && sofar[sofar.length - 1] == 'I') {
                                out.write(("_info " + (char) b + "\0").getBytes(StandardCharsets.US_ASCII));
                            }
                            bytes.write(b);
                        }
                        // Bytes are recorded only when the client closes its side, so next()
                        // returns one whole job.
                        received.add(bytes.toByteArray());
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            thread.start();
        }

        String port() {
            return String.valueOf(server.getLocalPort());
        }

        byte[] next() throws Exception {
            // Returns null if no connection finishes within 10 s.
            return received.poll(10, TimeUnit.SECONDS);
        }

        @Override
        public void close() throws Exception {
            // Closing the server socket makes the blocked accept throw, which ends the thread.
            server.close();
            // the port is free once the accepting thread has ended
            thread.join();
        }
    }

    static JSONObject print(Printer printer, String commands) {
        return print(printer.port(), commands);
    }

    static JSONObject print(String port, String commands) {
        return ServerHandler.processData((JSONObject) JSONValue.parse(
                "{\"Printer\":{\"ip\":\"127.0.0.1\",\"port\":\"" + port + "\",\"commands\":[" + commands + "]}}"), null);
    }

    static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) {
                // Strings are encoded as cp1252, so € becomes a single byte, as the printer is
                // expected to receive it.
                out.writeBytes(((String) part).getBytes(java.nio.charset.Charset.forName("cp1252")));
            } else {
                // Characters and integers are written as one byte each. write keeps the low 8
                // bits, so 255 and 0xFC fit.
                out.write(part instanceof Character ? (Character) part : (Integer) part);
            }
        }
        return out.toByteArray();
    }

    static String dataImage(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Every pixel is opaque black.
                image.setRGB(x, y, 0xFF000000);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
    }

    static boolean contains(byte[] bytes, byte[] part) {
        // Plain search of part at every offset; an empty part matches at offset 0.
        for (int i = 0; i + part.length <= bytes.length; i++) {
            if (java.util.Arrays.equals(bytes, i, i + part.length, part, 0, part.length)) {
                return true;
            }
        }
        return false;
    }

    @Test
    void textQrCutAndDrawerReachThePrinterAsEscPos() throws Exception {
        try (Printer printer = new Printer(0, 0)) {
            JSONObject response = print(printer,
                    "{\"command\":\"printString\",\"args\":[\"Hallo €\",true,false,false,true,false,1,true]},"
                    + "{\"command\":\"printQrCode\",\"args\":[\"abc\",1]},"
                    + "{\"command\":\"cutPaper\"},{\"command\":\"kickDrawer\",\"args\":[true]}");

            assertEquals(true, response.get("success"));
            // The expected job uses ESC/POS commands: ESC @ reset, ESC t code table 16, print
            // mode, alignment and reverse for the string, the text and a line feed. The QR code
            // follows as GS ( k steps (size 15, error correction, store "abc", print), then a GS V
            // cut with feed and an ESC p drawer pulse.
            assertArrayEquals(bytes(27, 64, 27, 't', 16,
                    27, '!', 17, 27, 'a', 1, 29, 'B', 1, "Hallo €", 10,
                    27, 'a', 1, 10, 29, '(', 'k', 3, 0, 49, 67, 15, 29, '(', 'k', 3, 0, 49, 69, 48,
                    29, '(', 'k', 6, 0, 49, 80, 48, "abc", 29, '(', 'k', 3, 0, 49, 81, 48, 10,
                    29, 'V', 66, 0, 27, 'p', 49, 60, 120), printer.next());

            // A QR code given only its content is centred, and the job goes on
            response = print(printer, "{\"command\":\"printQrCode\",\"args\":[\"abc\"]},{\"command\":\"cutPaper\"}");
            assertEquals(true, response.get("success"), response.toJSONString());
            byte[] received = printer.next();
            // With only its content given, the QR code produces the same centring and size bytes
            // as the arguments "abc",1 did above.
            assertTrue(contains(received, bytes(27, 'a', 1, 10, 29, '(', 'k', 3, 0, 49, 67, 15)));
            assertTrue(contains(received, bytes(49, 81, 48, 10, 29, 'V', 66, 0)));
        }
    }

    @Test
    void processIdWithoutReplyEndsThePrint() throws Exception {
        // This printer reads everything and never sends anything back.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = silent.accept()) {
                    return socket.getInputStream().readAllBytes();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // The preemptive 30 s limit fails the test if waiting for the process id reply blocks
            // the print.
            JSONObject response = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> print(String.valueOf(silent.getLocalPort()),
                    "{\"command\":\"activateProcessId\"},{\"command\":\"printString\",\"args\":[\"Hallo\",false,false,false,false,false,0,false]}"));
            assertEquals(true, response.get("success"));
            // The text is followed by the GS ( H process id request, and the job still reports
            // success although no reply came.
            assertTrue(contains(received.get(5, TimeUnit.SECONDS), bytes("Hallo", 10, 29, 40, 72, 6, 0, 48, 48)));
        }
    }

    @Test
    void paperStatusDecidesWhetherToPrint() throws Exception {
        String commands = "{\"command\":\"activateCheck\"},{\"command\":\"printString\",\"args\":[\"Hallo\",false,false,false,false,false,0,false]}";

        try (Printer printer = new Printer(0, 4)) {
            JSONObject response = print(printer, commands);
            assertEquals(false, response.get("success"));
            assertEquals(4, response.get("error"));
            // Status 4 stops the job: only the reset and GS r 1 reach the printer, and the status
            // comes back as the error.
            assertArrayEquals(bytes(27, 64, 29, 'r', '1'), printer.next());
        }

        try (Printer printer = new Printer(0, 3)) {
            JSONObject response = print(printer, commands);
            assertEquals(true, response.get("success"));
            // Status 3 lets the job print but reports error 5.
            assertEquals(5, response.get("error"));
            assertTrue(contains(printer.next(), bytes("Hallo", 10)));
        }

        try (Printer printer = new Printer(0, 0)) {
            // Closed before printing, so the connect is refused; the response for that case has
            // error 0.
            printer.close();
            assertEquals(0, print(printer, commands).get("error"));
        }
    }

    @Test
    void dataImageBecomesBandsAndIsCached() throws Exception {
        // A 16×30 black image. ESC * mode 33 prints bands 24 dots high, so 30 rows need two bands.
        // The first band has three 255 bytes per column for its 24 rows. The second holds the last
        // 6 rows as 0xFC (top six bits set) followed by two zero bytes. ESC 3 24 sets the line
        // spacing between bands, and ESC 2 restores it at the end.
        String image = dataImage(16, 30);
        List<Object> expected = new java.util.ArrayList<>(List.of(27, 'a', 1, 27, '*', 33, 16, 0));
        for (int x = 0; x < 16; x++) {
            expected.addAll(List.of(255, 255, 255));
        }
        expected.addAll(List.of(27, '3', 24, 10, 27, '*', 33, 16, 0));
        for (int x = 0; x < 16; x++) {
            expected.addAll(List.of(0xFC, 0, 0));
        }
        expected.addAll(List.of(27, '2', 10));
        byte[] bands = bytes(expected.toArray());

        try (Printer printer = new Printer(0, 0)) {
            print(printer, "{\"command\":\"printImage\",\"args\":[\"" + image + "\",1]}");
            assertTrue(contains(printer.next(), bands));

            // The second print takes the cached commands
            PrinterController.imageCache.put(image, " 27 42 99");
            print(printer, "{\"command\":\"printImage\",\"args\":[\"" + image + "\",1]}");
            assertTrue(contains(printer.next(), bytes(27, 'a', 1, 27, 42, 99)));
        }
    }

    @Test
    void remoteProcessingTakesTheProcessorsBytes() throws Exception {
        HttpServer processor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        BlockingQueue<String> forms = new LinkedBlockingQueue<>();
        processor.createContext("/printers/image", exchange -> {
            forms.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = ("{\"PrinterImage\":{\"imageCommandString\":\""
                    + Base64.getEncoder().encodeToString(" 27 42 33 1 0 255 255 255 10".getBytes()) + "\"}}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        processor.start();
        // The flag is static, so it is saved here and restored in finally.
        Boolean remote = PrinterController.remoteImageProccessing;
        PrinterController.remoteImageProccessing = true;

        try (Printer printer = new Printer(0, 0)) {
            // The bytes printed come from the processor's answer, not from the image at this URL.
            print(printer, "{\"command\":\"printImage\",\"args\":[\"http://127.0.0.1:1/logo.png\",1,\"http://127.0.0.1:"
                    + processor.getAddress().getPort() + "\"]}");
            assertTrue(contains(printer.next(), bytes(27, 'a', 1, 27, 42, 33, 1, 0, 255, 255, 255, 10)));
            // The processor receives the image URL form-encoded as url, and its Base64
            // imageCommandString is decoded into the printed bytes.
            assertEquals("url=http%3A%2F%2F127.0.0.1%3A1%2Flogo.png", forms.poll());
        } finally {
            PrinterController.remoteImageProccessing = remote;
            processor.stop(0);
        }
    }

    @Test
    void pnpDetailsAndLoopbackScanFindThePrinter() throws Exception {
        JSONObject request = (JSONObject) JSONValue.parse("{\"PnP\":{\"command\":\"printer_details\",\"ip\":\"127.0.0.1\"}}");

        // Port 9100 is fixed because neither the details request nor the scan names a port.
        try (Printer printer = new Printer(9100, 0)) {
            JSONObject details = (JSONObject) ServerHandler.processData(request, null).get("details");
            // The fake answers GS I C and GS I D with "_info C" and "_info D". The model name and
            // serial number are built from those answers.
            assertEquals("info C", details.get("model_name"));
            assertEquals("info D", details.get("serial_number"));

            assertEquals(List.of("127.0.0.1"), new HostScanner().scanNetwork("127.0.0.0/24"));
        }

        // With the fake closed, the connect fails and details carry the error "connect".
        JSONObject failed = ServerHandler.processData(request, null);
        assertEquals("connect", ((JSONObject) failed.get("details")).get("error"), failed.toJSONString());
    }

    @Test
    void pnpDetailsSurviveAResetAndCloseASilentPrinter() throws Exception {
        try (ServerSocket resetting = new ServerSocket(9100, 50, InetAddress.getByName("127.0.0.1"));
             ServerSocket silent = new ServerSocket(9100, 50, InetAddress.getByName("127.0.0.2"))) {
            CompletableFuture<Void> reset = CompletableFuture.runAsync(() -> {
                try (Socket socket = resetting.accept()) {
                    socket.getInputStream().readNBytes(3);
                    // Linger 0 makes the close send a reset instead of a normal end of stream.
                    socket.setSoLinger(true, 0);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            CompletableFuture<Integer> afterTimeout = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = silent.accept()) {
                    socket.getInputStream().readNBytes(3);
                    // After the three query bytes the fake stays silent. The next read returns -1
                    // only once the client closes the connection after its own timeout.
                    socket.setSoTimeout(10000);
                    return socket.getInputStream().read();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });

            List<?> details = new ESCPOS().getDeviceDetails(List.of("127.0.0.1", "127.0.0.2"));
            reset.get();
            // The results come one per address in the order given: the reset is reported as "io"
            // and the silence as "timeout".
            assertEquals("io", ((JSONObject) details.get(0)).get("error"), details.toString());
            assertEquals("timeout", ((JSONObject) details.get(1)).get("error"), details.toString());
            // The timed out connection is closed
            assertEquals(-1, afterTimeout.get());
        }
    }
}
