package org.valrotor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

class DispenserTest {

    static JSONObject dispenser(String request) {
        return ServerHandler.processData((JSONObject) JSONValue.parse("{\"Dispenser\":" + request + "}"), null);
    }

    /** Receives one telegram on the dispenser socket and answers it. */
    static CompletableFuture<String> answerOnce(DatagramSocket socket, String answer) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                DatagramPacket packet = new DatagramPacket(new byte[64], 64);
                socket.receive(packet);
                byte[] bytes = answer.getBytes(StandardCharsets.ISO_8859_1);
                socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    void gruberCreditIsSentAsTelegramAndAcknowledged() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            String request = "{\"method\":\"Credit\",\"waiter\":2,\"plu\":101,\"amount\":3,\"ip\":\"127.0.0.1\",\"port\":" + socket.getLocalPort() + "}";

            CompletableFuture<String> telegram = answerOnce(socket, "\u0006");
            JSONObject response = (JSONObject) dispenser(request).get("Dispenser");
            String body = "b0020101+0000300" + "00" + "\u0003";
            char lrc = 0;
            for (char c : body.toCharArray()) {
                lrc ^= c;
            }
            assertEquals("\u0002" + body + lrc, telegram.get());
            assertEquals(true, response.get("success"));
            assertEquals(0, response.get("telegram"));

            // The next telegram number, and a NAK fails it
            telegram = answerOnce(socket, "\u0015");
            response = (JSONObject) dispenser(request.replace("\"amount\":3", "\"amount\":-3")).get("Dispenser");
            assertEquals("\u0002s0020101-0000300" + "01", telegram.get().substring(0, 19));
            assertEquals("Cancel", response.get("method"));
            assertEquals(false, response.get("success"));

            // A short article title fills its field of 25
            telegram = answerOnce(socket, "\u0006");
            response = (JSONObject) dispenser("{\"method\":\"TestSend\",\"plu\":101,\"status\":1,\"price\":250,\"title\":\"Cola\",\"ip\":\"127.0.0.1\",\"port\":" + socket.getLocalPort() + "}").get("Dispenser");
            assertEquals("\u0002a010110000250" + String.format("%-25s", "Cola") + "0002\u0003", telegram.get().substring(0, telegram.get().length() - 1));
            assertEquals(true, response.get("success"));
        }
    }

    @Test
    void gruberQueryReadsThePendingOrder() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            CompletableFuture<String> query = answerOnce(socket, "\u0002" + "002100400010100003+0020000" + "07" + "\u0003x");
            JSONObject response = (JSONObject) dispenser("{\"method\":\"Query\",\"ip\":\"127.0.0.1\",\"port\":" + socket.getLocalPort() + "}").get("Dispenser");

            assertEquals("\u0005", query.get());
            assertEquals(true, response.get("success"));
            assertEquals(2, response.get("waiter"));
            assertEquals(1, response.get("party"));
            assertEquals(40, response.get("table"));
            assertEquals(101, response.get("plu"));
            assertEquals(3, response.get("amount"));
            assertEquals("+", response.get("operator"));
            assertEquals(2, response.get("dispenser"));
            assertEquals(7, response.get("telegram"));
        }
    }

    @Test
    void smartschankCreditReturnsTheDispensersAnswer() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<String> line = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = server.accept()) {
                    String request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    socket.getOutputStream().write("{\"success\":true,\"credit\":5}\n".getBytes(StandardCharsets.UTF_8));
                    return request;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            String request = "{\"type\":\"smartschank\",\"method\":\"Credit\",\"waiter\":2,\"plu\":101,\"amount\":5,\"ip\":\"127.0.0.1\",\"port\":" + server.getLocalPort() + "}";
            JSONObject response = dispenser(request);

            assertEquals(true, response.get("success"));
            assertEquals(5L, ((JSONObject) response.get("Dispenser")).get("credit"));
            assertEquals(JSONValue.parse(request), JSONValue.parse(line.get()));
        }

        JSONObject response = dispenser("{\"type\":\"smartschank\",\"method\":\"Credit\",\"waiter\":2,\"plu\":101,\"amount\":5,\"port\":1}");
        assertEquals(false, response.get("success"));
        assertNull(response.get("Dispenser"));
    }
}
