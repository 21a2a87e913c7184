/*
 * Checks the card path end to end through the server. Two OPI terminal stubs run as separate Java
 * processes, one of them started with "confirm", and clients from TestServer send payment requests
 * to them. Further tests drive OpiServer directly: one checks that an Input DeviceRequest is
 * answered from responseInputs, the other that a checker ends once its listener has been idle too
 * long.
 */
package org.valrotor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.hash.Hashing;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CardTest {
    static Process terminal;
    static Process confirmingTerminal;
    static int terminalPort;
    static int confirmingTerminalPort;

    /** Starts stubs/OpiTerminalStub.java and waits for its first line. */
    static Process startTerminal(int port, String... options) throws Exception {
        // The stub runs in source-file mode on the same JDK as the tests. Its arguments are the
        // terminal port, then the options, the first of which is the device port.
        java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(
                System.getProperty("java.home") + "/bin/java", "stubs/OpiTerminalStub.java", String.valueOf(port)));
        command.addAll(java.util.List.of(options));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // The call blocks until the stub prints its first line, so no test connects before the
        // stub is running. A thread copies the rest of its output.
        System.out.println(out.readLine());
        new Thread(() -> out.lines().forEach(System.out::println)).start();
        return process;
    }

    /**
     * devicePort must be the port the stub sends its DeviceRequests to. requestId is set both
     * inside the OPI request and as the outer request_id.
     */
    static String payment(int port, int devicePort, int requestId) {
        return "{\"Card\":{\"ip\":\"127.0.0.1\",\"port\":" + port + ",\"device_port\":" + devicePort
                + ",\"CardServiceRequest\":{\"RequestType\":\"CardPayment\",\"WorkstationID\":\"POS1\",\"RequestID\":" + requestId
                + ",\"TotalAmount\":{\"Currency\":\"EUR\",\"content\":12.5}}},\"request_id\":" + requestId + "}";
    }

    static JSONObject response(JSONObject reply) {
        return (JSONObject) ((JSONObject) reply.get("Card")).get("CardServiceResponse");
    }

    @BeforeAll
    static void startTerminals() throws Exception {
        terminalPort = TestServer.freePort();
        confirmingTerminalPort = TestServer.freePort();
        // Each stub gets its own device port, chosen here and passed as the first option.
        terminal = startTerminal(terminalPort, String.valueOf(TestServer.freePort()));
        confirmingTerminal = startTerminal(confirmingTerminalPort, String.valueOf(TestServer.freePort()), "confirm");
    }

    @AfterAll
    static void stopTerminals() {
        terminal.destroy();
        confirmingTerminal.destroy();
    }

    @Test
    void cardPaymentAnswersWithTheReceipt() throws Exception {
        // arguments() leaves out the java binary, so index 0 is the source file, 1 the terminal
        // port and 2 the device port.
        int devicePort = Integer.parseInt(terminal.info().arguments().get()[2]);
        TestServer.Client pos = new TestServer.Client();
        JSONObject reply = pos.send(payment(terminalPort, devicePort, 1));
        pos.close();

        assertEquals(true, reply.get("success"));
        assertEquals("Success", response(reply).get("OverallResult"));
        // json-simple parses whole numbers as Long, hence 1L.
        assertEquals(1L, response(reply).get("RequestID"));
        String receipt = ((JSONObject) reply.get("Card")).get("DeviceRequests").toString();
        // The receipt text shows that the terminal's DeviceRequests reached the listener and were
        // added to the reply.
        assertTrue(receipt.contains("Amount: 12.5 EUR"), receipt);
    }

    @Test
    void cardInputFromASecondClientConfirmsThePayment() throws Exception {
        int devicePort = Integer.parseInt(confirmingTerminal.info().arguments().get()[2]);
        TestServer.Client pos = new TestServer.Client();
        TestServer.Client cashier = new TestServer.Client();

        // The payment is sent without waiting for its reply, because it only finishes after the
        // cashier answers the Input request.
        pos.socket.sendText(payment(confirmingTerminalPort, devicePort, 2), true).join();
        // The DeviceRequest is pushed to the other client, the cashier, and not to the client that
        // sent the payment.
        JSONObject deviceRequest = (JSONObject) ((JSONObject) cashier.next().get("Card")).get("DeviceRequest");
        assertEquals("Input", deviceRequest.get("RequestType"));
        assertEquals(true, cashier.send("{\"CardInput\":{\"RequestID\":\"" + deviceRequest.get("RequestID") + "\",\"input\":\"true\"}}").get("success"));
        assertEquals("Success", response(pos.next()).get("OverallResult"));

        // Without an answer the terminal aborts
        cashier.messages.clear();
        JSONObject reply = pos.send(payment(confirmingTerminalPort, devicePort, 3));
        assertEquals("Aborted", response(reply).get("OverallResult"));
        pos.close();
        cashier.close();
    }

    @Test
    void unreachableTerminalFails() throws Exception {
        TestServer.Client pos = new TestServer.Client();
        // Both ports were free a moment before, so nothing listens on them. The connect fails and
        // the reply has success false and no Card.
        JSONObject reply = pos.send(payment(TestServer.freePort(), TestServer.freePort(), 4));
        pos.close();

        assertEquals(false, reply.get("success"));
        assertEquals(null, reply.get("Card"));
    }

    @Test
    void inputOnlyDeviceRequestWithNumericSaltIsAnswered() throws Exception {
        OpiServer listener = new OpiServer();
        listener.port = TestServer.freePort();
        listener.terminalID = "POS1";
        new Thread(listener).start();
        // The answer is keyed by the RequestID 7 that the DeviceRequest below carries, so it is in
        // place before the request is sent.
        OpiServer.responseInputs.put("7", "true");

        Socket device = null;
        // The listener binds its port on its own thread, so connecting is retried until it is
        // listening.
        while (device == null) {
            try {
                device = new Socket("127.0.0.1", listener.port);
            } catch (java.net.ConnectException e) {
                Thread.sleep(50);
            }
        }
        try (Socket socket = device) {
            byte[] request = ("<DeviceRequest RequestType=\"Input\" WorkstationID=\"POS1\" RequestID=\"7\"><Input InDeviceTarget=\"CashierKeyboard\">"
                    + "<Command UnpredictableNumber=\"1234\">GetConfirmation</Command></Input></DeviceRequest>").getBytes(StandardCharsets.ISO_8859_1);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(request.length);
            out.write(request);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] response = new byte[in.readInt()];
            in.readFully(response);

            // The expected InBoolean is the SHA-256 hex of the input "true" followed by the
            // UnpredictableNumber 1234.
            String confirmation = Hashing.sha256().hashString("true1234", StandardCharsets.UTF_8).toString();
            assertTrue(new String(response, StandardCharsets.ISO_8859_1).contains("<InBoolean>" + confirmation + "</InBoolean>"));
        } finally {
            listener.terminate();
        }
    }

    @Test
    void checkEndsWhenTheListenerIsIdle() throws Exception {
        try (ServerSocket terminal = new ServerSocket(0); Socket socket = new Socket("127.0.0.1", terminal.getLocalPort())) {
            OpiServer checker = new OpiServer();
            checker.checkSocket = socket;
            checker.checkListener = new OpiServer();
            // Sets the listener's last accept 61 s in the past, so it counts as idle.
            checker.checkListener.lastAccepted = System.currentTimeMillis() - 61000;
            Thread thread = new Thread(checker);
            thread.start();
            thread.join(2000);
            // This is read before terminate, so the assertion shows whether the checker had
            // already ended on its own within the 2 s join.
            boolean spinning = thread.isAlive();
            checker.terminate();

            assertFalse(spinning);
            assertTrue(socket.isClosed());
        }
    }
}
