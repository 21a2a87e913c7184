/*
 * Runs the packaged jar, named by the system property jar, as its own process from a temporary
 * directory, and checks its self-update against a local HTTPS server. Before each test a copy of
 * the jar gets manifest version 9.9.9 and is served by a separate Java program from stubs. After
 * each test that program is stopped, along with every process whose command line names the copied
 * jar. Tests reach the jar only over HTTP, through awaitAnswer.
 */
package org.valrotor.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The packaged jar updates itself from the update server stand-in on port 443 and relaunches with
 * the served version. It listens on 6767, the port a relaunch takes.
 */
class UpdateIT {
    Path directory;
    Path jar;
    Process updateServer;

    @BeforeEach
    void copyJars() throws Exception {
        directory = Files.createTempDirectory("update");
        jar = directory.resolve("acme-server.jar");
        // The jar is copied rather than used in place, because the update overwrites this file.
        Files.copy(Paths.get(System.getProperty("jar")), jar);

        // The served jar's manifest says a higher version
        Path served = directory.resolve("gn_server.jar");
        Files.copy(jar, served);
        // Opens the jar as a zip file system; the edited manifest is written back when it closes.
        try (FileSystem zip = FileSystems.newFileSystem(served)) {
            Path manifest = zip.getPath("META-INF/MANIFEST.MF");
            // replace only matches the exact line for 3.2.2, so a build with another version
            // serves an unchanged jar and the waits for 9.9.9 time out.
            Files.writeString(manifest, Files.readString(manifest).replace("Implementation-Version: 3.2.2", "Implementation-Version: 9.9.9"));
        }

        // Runs the single source file with the java launcher, with the served jar as its argument
        // and the temp directory as working directory; the stubs path resolves against the test's
        // own working directory.
        updateServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                Paths.get("stubs/UpdateServer.java").toAbsolutePath().toString(), served.toString())
                .directory(directory.toFile()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(updateServer.getInputStream()));
        String line;
        // Blocks until the program prints its ready line, echoing what comes before; if it exits
        // first, readLine gives null and setup goes on anyway.
        while ((line = out.readLine()) != null && !line.startsWith("Update server stand-in")) {
            System.out.println(line);
        }
        // Keeps draining its output so it never stalls on a full pipe.
        new Thread(() -> out.lines().forEach(System.out::println)).start();
    }

    @AfterEach
    void stopAll() throws Exception {
        updateServer.destroy();
        updateServer.waitFor();
        // the relaunched server too, and its ports are free once it has ended
        ProcessHandle.allProcesses()
                .filter(p -> p.info().commandLine().orElse("").contains(jar.toString()))
                .forEach(p -> p.destroy());
        // All matching processes are signalled before any of them is waited for.
        ProcessHandle.allProcesses()
                .filter(p -> p.info().commandLine().orElse("").contains(jar.toString()))
                .forEach(p -> p.onExit().join());
    }

    /** Starts the jar headless; the JVM settings reach the relaunched process too. */
    void startJar() throws Exception {
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", jar.toString())
                .redirectErrorStream(true).redirectOutput(directory.resolve("server.log").toFile());
        builder.environment().remove("DISPLAY");
        // Every JVM reads JAVA_TOOL_OPTIONS at start; jdk.net.hosts.file makes name lookups use
        // that hosts file, and the trust store is the key store found in the temp directory.
        builder.environment().put("JAVA_TOOL_OPTIONS", "-DdisableGui -Djava.awt.headless=true"
                + " -Djdk.net.hosts.file=" + Paths.get("src/test/resources/hosts").toAbsolutePath()
                + " -Djavax.net.ssl.trustStore=" + directory.resolve("update-server.p12")
                + " -Djavax.net.ssl.trustStorePassword=changeit");
        builder.start();
    }

    static String awaitAnswer(String method, String path, Predicate<String> until) throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        String body = "";
        // Makes 120 tries 250 ms apart, about 30 seconds plus request time; a refused connection
        // counts as a failed try, and status codes are not checked.
        for (int attempt = 0; attempt < 120; attempt++) {
            try {
                body = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:6767" + path))
                        .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).body();
                if (until.test(body)) {
                    return body;
                }
            } catch (java.io.IOException e) {
                // not listening (yet, or again)
            }
            Thread.sleep(250);
        }
        throw new AssertionError("no such answer from " + path + ": " + body);
    }

    @Test
    void updateRelaunchesTheServedVersion() throws Exception {
        startJar();

        // The version check at start finds the newer version
        awaitAnswer("GET", "/", body -> body.contains(Server.lang("update.stableversion") + ": 9.9.9"));

        // POST / starts the update; the relaunch from the served jar must then show 9.9.9, and the
        // jar file must now equal the served bytes.
        awaitAnswer("POST", "/", body -> body.contains("update-status"));
        awaitAnswer("GET", "/", body -> body.contains("</b> 9.9.9"));
        assertArrayEquals(Files.readAllBytes(directory.resolve("gn_server.jar")), Files.readAllBytes(jar));
    }

    @Test
    void hashMismatchLeavesTheJarAndReportsTheError() throws Exception {
        // The same files from a server whose hash does not match them
        updateServer.destroy();
        updateServer.waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(directory.resolve("update-server.p12").toFile())) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        byte[] served = Files.readAllBytes(directory.resolve("gn_server.jar"));
        server.createContext("/", exchange -> {
            // Any path ending in .sha256 gets 64 '0' characters; every other path gets the served
            // jar.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".sha256") ? "0".repeat(64).getBytes() : served;
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            // HEAD keeps the explicit Content-Length but sends no body, which is what -1 means to
            // sendResponseHeaders.
            exchange.sendResponseHeaders(200, exchange.getRequestMethod().equals("HEAD") ? -1 : body.length);
            if (!exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        byte[] original = Files.readAllBytes(jar);

        try {
            startJar();
            awaitAnswer("GET", "/", body -> body.contains("</b> 3.2.2"));
            awaitAnswer("POST", "/", body -> body.contains("update-status"));
            // Polls /status until its error is no longer null.
            String status = awaitAnswer("POST", "/status", body -> !body.contains("\"error\":null"));

            assertTrue(status.contains(Server.lang("update.failed.text")), status);
            // The failed update must leave the jar exactly as it was before the start.
            assertArrayEquals(original, Files.readAllBytes(jar));
        } finally {
            server.stop(0);
        }
    }
}
