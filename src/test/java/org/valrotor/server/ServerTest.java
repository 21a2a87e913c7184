/*
 * Drives one running Server through its HTTP status page, JSONP endpoint, WebSocket commands, TLS
 * port and Swing window. Every test reaches it through TestServer.start, which starts it once per
 * JVM, so the tests share its state. WebSocket clients from earlier tests may still be connected,
 * and sslContextGnLocal is a static field that one test sets and then resets. Expected texts come
 * from Server.lang plus the fixed version 3.2.2.
 */
package org.valrotor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class ServerTest {

    /**
     * Uses a fresh HttpClient per call; an error status comes back as a normal response rather
     * than an exception, which the 400 check below relies on.
     */
    private static HttpResponse<String> get(String path) throws Exception {
        return HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestServer.start() + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void statusPageShowsNameAndVersion() throws Exception {
        HttpResponse<String> response = get("/");
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("<b>" + Server.lang("app.name") + "</b> 3.2.2"));
        assertTrue(response.body().contains(Server.lang("server.system")));
    }

    @Test
    void jsonpAnswersThroughCallbackAndRefusesMissingData() throws Exception {
        // The data parameter is the URL-encoded command {"Ping":{}}; the answer must call cb with
        // the JSON result as a single-quoted string.
        HttpResponse<String> response = get("/json?callback=cb&data=" + URLEncoder.encode("{\"Ping\":{}}", StandardCharsets.UTF_8));
        assertEquals(200, response.statusCode());
        assertTrue(response.body().startsWith("cb('{"), response.body());
        assertTrue(response.body().contains("\"success\":true"), response.body());

        assertEquals(400, get("/json?callback=cb").statusCode());
    }

    @Test
    void infoFromSplitFramesListsServerAndClient() throws Exception {
        TestServer.Client client = new TestServer.Client();
        // One message is split over two text frames, so the server must join fragments before
        // parsing; join waits for each send, as the JDK WebSocket allows only one outstanding
        // send.
        client.socket.sendText("{\"Info\":", false).join();
        client.socket.sendText("{}}", true).join();
        JSONObject response = client.next();
        client.close();

        assertEquals(true, response.get("success"));
        assertEquals("3.2.2", ((JSONObject) response.get("Server")).get("version"));
        // Clients may also list clients left by other tests, so one loopback entry is enough.
        assertTrue(((JSONObject) response.get("Clients")).values().stream()
                .anyMatch(c -> "127.0.0.1".equals(((JSONObject) c).get("remote"))));
    }

    @Test
    void broadcastReachesOthersAndOnlyTheReceivers() throws Exception {
        TestServer.Client sender = new TestServer.Client();
        TestServer.Client receiver = new TestServer.Client();
        TestServer.Client other = new TestServer.Client();

        // With Return the broadcast names its sender's channel id
        assertEquals(true, receiver.send("{\"Broadcast\":{\"hello\":1},\"Return\":true}").get("success"));
        // The broadcast reaches the other clients, here sender; json-simple parses whole numbers
        // as Long, hence 1L.
        JSONObject received = sender.next();
        assertEquals(1L, received.get("hello"));
        String receiverId = received.get("Return").toString();
        other.next();
        // The broadcaster gets only its success reply, not its own broadcast.
        assertNull(receiver.messages.poll(300, TimeUnit.MILLISECONDS));

        // Receivers maps channel ids to true and limits delivery to them; other, already drained
        // of the first broadcast, must then get nothing.
        assertEquals(true, sender.send("{\"Broadcast\":{\"hello\":2},\"Receivers\":{\"" + receiverId + "\":true}}").get("success"));
        assertEquals(2L, receiver.next().get("hello"));
        assertNull(other.messages.poll(500, TimeUnit.MILLISECONDS));

        sender.close();
        receiver.close();
        other.close();
    }

    @Test
    void repeatedRequestGuidGetsCachedResponse() throws Exception {
        TestServer.Client client = new TestServer.Client();
        JSONObject first = client.send("{\"Info\":{},\"request_guid\":\"cache-1\"}");
        // Same request_guid but a different command: the answer must equal the first, even its
        // Server entry that only Info gives, so the stored response is replayed instead of Ping
        // being run.
        JSONObject second = client.send("{\"Ping\":{},\"request_guid\":\"cache-1\"}");
        client.close();

        assertNotNull(first.get("Server"));
        assertEquals(first, second);
    }

    @Test
    void sslPortServesATls13Client() throws Exception {
        // An RSA key of our own, as the key material isn't in the source
        Path store = Files.createTempDirectory("ssl").resolve("local.p12");
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "local", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit")
                .inheritIO().start().waitFor();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store.toFile())) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        // One store serves as the server's keys and the client's trust, so the client accepts the
        // self-signed certificate keytool made; keytool's exit code is not read.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(keys.getKeyManagers(), null, null);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);

        // The TLS port is the base port plus two, which is why TestServer.start checks that this
        // port is free.
        int port = TestServer.start() + 2;
        // The server is already running, so this relies on the field being read per connection;
        // the finally block resets it for the tests sharing the server.
        Server.sslContextGnLocal = server;
        try (SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket("127.0.0.1", port)) {
            // Only TLS 1.3 is offered; an HTTP/1.0 request gets no keep-alive, so the server
            // closes after answering and readAllBytes ends at end of stream.
            socket.setEnabledProtocols(new String[]{"TLSv1.3"});
            socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(response.startsWith("HTTP/1.1 200 OK"), response);
        } finally {
            Server.sslContextGnLocal = null;
        }
    }

    @Test
    void windowShowsVersionAndUpdateButton() throws Exception {
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "needs a display");
        TestServer.start();

        List<String> texts = new ArrayList<>();
        // Only direct children of each visible JFrame's content pane are read; labels or buttons
        // nested inside panels are not found.
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof JFrame && frame.isVisible()) {
                for (java.awt.Component component : ((JFrame) frame).getContentPane().getComponents()) {
                    if (component instanceof JLabel) {
                        texts.add(((JLabel) component).getText());
                    } else if (component instanceof JButton) {
                        texts.add(((JButton) component).getText());
                    }
                }
            }
        }
        assertTrue(texts.contains(Server.lang("server.version") + ": 3.2.2"), texts.toString());
        assertTrue(texts.contains(Server.lang("update.search")), texts.toString());
    }
}
