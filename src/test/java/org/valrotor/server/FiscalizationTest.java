/*
 * Drives both fiscalization types through ServerHandler.processData. France runs against a fresh
 * temporary directory for its key and chain files, and verifies re-checks each returned signature
 * with the returned public key. Germany runs against an in-process HttpServer that answers like a
 * TSE and counts its transactions. The Germany test also covers the failure when nothing listens
 * on the TSE's port any more.
 */
package org.valrotor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

class FiscalizationTest {

    static JSONObject fiscalize(String request) {
        return ServerHandler.processData((JSONObject) JSONValue.parse("{\"Fiscalization\":" + request + "}"), null);
    }

    /**
     * Rebuilds the bytes that were signed (the data, a comma, the previous signature) and checks
     * the URL-safe Base64 signature against them. The public key is read with the standard Base64
     * decoder.
     */
    static boolean verifies(JSONObject signed, String data) throws Exception {
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(signed.get("public_key").toString())));
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(key);
        signature.update((data + "," + signed.get("previous_signature")).getBytes(StandardCharsets.UTF_8));
        return signature.verify(Base64.getUrlDecoder().decode(signed.get("signature").toString()));
    }

    @Test
    void franceSignsReceiptsInAChain() throws Exception {
        String filePath = Server.filePath;
        // A fresh directory has no key file and no last-signature file, so the chain starts here.
        // The trailing slash is needed because the controller appends the file names directly to
        // filePath.
        Server.filePath = Files.createTempDirectory("france").toString() + "/";
        try {
            JSONObject first = fiscalize("{\"type\":\"France\",\"data\":\"receipt 1;12.50\"}");
            JSONObject second = fiscalize("{\"type\":\"France\",\"data\":\"receipt 2;3.00\"}");

            assertEquals(true, first.get("success"));
            // An empty previous signature marks the first link of the chain.
            assertEquals("", first.get("previous_signature"));
            assertEquals(first.get("signature"), second.get("previous_signature"));
            assertEquals(first.get("public_key"), second.get("public_key"));
            assertTrue(verifies(first, "receipt 1;12.50"));
            assertTrue(verifies(second, "receipt 2;3.00"));

            JSONObject missing = fiscalize("{\"type\":\"France\"}");
            assertEquals(false, missing.get("success"));
            assertNotNull(missing.get("error"));
        } finally {
            // Restored because filePath is static and shared with all other tests.
            Server.filePath = filePath;
        }
    }

    @Test
    void germanyReturnsTheTseAnswer() throws Exception {
        HttpServer tse = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        BlockingQueue<String> posted = new LinkedBlockingQueue<>();
        tse.createContext("/transactions", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // transaction_number is the count of bodies posted so far, so the two calls get 1 and
            // 2.
            byte[] body = ("{\"transaction_number\":" + posted.size() + ",\"signature\":\"c2ln\"}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        tse.start();
        String request = "{\"type\":\"Germany\",\"ip\":\"127.0.0.1\",\"port\":" + tse.getAddress().getPort()
                + ",\"client_id\":\"POS1\",\"process_type\":\"Kassenbeleg-V1\",\"process_data\":\"Beleg^12.50\"}";
        try {
            JSONObject first = fiscalize(request);
            JSONObject second = fiscalize(request);

            assertEquals(true, first.get("success"));
            assertEquals("c2ln", first.get("signature"));
            assertEquals(1L, first.get("transaction_number"));
            assertEquals(2L, second.get("transaction_number"));
            // The first posted body equals the request, so type, ip and port reach the TSE as
            // well.
            assertEquals(JSONValue.parse(request), JSONValue.parse(posted.take()));
        } finally {
            tse.stop(0);
        }

        // After stop nothing listens on the port, so the connect fails and the result has success
        // false and an error.
        JSONObject unreachable = fiscalize(request);
        assertEquals(false, unreachable.get("success"));
        assertNotNull(unreachable.get("error"));
    }
}
