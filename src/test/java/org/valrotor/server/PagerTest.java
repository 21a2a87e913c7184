/*
 * Checks that a pager call writes its frame to a serial port. socat pairs /dev/ttyUSB7 with a
 * second pseudo terminal, and the test reads the frame from that second end. A port that is
 * already held open and a port that does not exist must both give success false. The test is
 * skipped without socat or write access to /dev.
 */
package org.valrotor.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fazecast.jSerialComm.SerialPort;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class PagerTest {

    static JSONObject pager(String port, int number) {
        return ServerHandler.processData((JSONObject) JSONValue.parse(
                "{\"Pager\":{\"port\":\"" + port + "\",\"number\":" + number + "}}"), null);
    }

    @Test
    void pagerFrameReachesTheSerialPort() throws Exception {
        Assumptions.assumeTrue(Files.isExecutable(Paths.get("/usr/bin/socat")) && Files.isWritable(Paths.get("/dev")), "needs socat and root");
        Path end = Files.createTempDirectory("pager").resolve("end");
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/ttyUSB7", "pty,raw,echo=0,link=" + end).start();
        try {
            // socat creates both links a short while after it starts; waiting avoids opening a
            // device that does not exist yet.
            while (!Files.exists(end) || !Files.exists(Paths.get("/dev/ttyUSB7"))) {
                Thread.sleep(50);
            }
            CompletableFuture<byte[]> frame = CompletableFuture.supplyAsync(() -> {
                try (DataInputStream in = new DataInputStream(new FileInputStream(end.toFile()))) {
                    byte[] bytes = new byte[5];
                    in.readFully(bytes);
                    return bytes;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // Gives the reader thread time to open its end before the first frame is sent.
            Thread.sleep(200);

            // Closing the port flushes what the pseudo terminal has not passed on yet, so a frame
            // can be lost on its way to the other end
            for (int attempt = 0; attempt < 20 && !frame.isDone(); attempt++) {
                assertEquals(true, pager("/dev/ttyUSB7", 4).get("success"));
                Thread.sleep(200);
            }
            // Exactly these five bytes are expected for number 4. The reader stops after five
            // bytes, and the loop stops once it is done, so a repeated frame from a retry is never
            // compared.
            assertArrayEquals(new byte[]{2, 1, 0, 4, 5}, frame.get(1, TimeUnit.SECONDS));

            // A port that another holder keeps open can't take the frame
            SerialPort held = SerialPort.getCommPort("/dev/ttyUSB7");
            assertEquals(true, held.openPort());
            try {
                assertEquals(false, pager("/dev/ttyUSB7", 4).get("success"));
            } finally {
                held.closePort();
            }
        } finally {
            socat.destroy();
        }

        // A device that was never created fails in the same way as a held one.
        assertEquals(false, pager("/dev/ttyUSB99", 4).get("success"));
    }
}
