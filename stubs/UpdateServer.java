// Stand-in for the update server (not the real service): answers the version check and serves
// the given jar over HTTPS on port 443 for updates.example and office.updates.example. It makes
// its own self-signed certificate (update-server.p12, password changeit) in the current directory.
// Start: java stubs/UpdateServer.java <jar>
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.jar.JarFile;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        byte[] jar = Files.readAllBytes(Paths.get(args[0]));
        String version;
        try (JarFile jarFile = new JarFile(args[0])) {
            version = jarFile.getManifest().getMainAttributes().getValue("Implementation-Version");
        }
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar));

        File store = new File("update-server.p12");
        if (!store.exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "update-server",
                    "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650", "-dname", "CN=updates.example",
                    "-ext", "SAN=dns:updates.example,dns:office.updates.example",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start().waitFor();
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
            byte[] body;
            if (path.equals("/server/ping")) {
                String current = query.replaceAll(".*currentVersion=([^&]*).*", "$1");
                body = ("{\"Status\":{\"stableVersion\":\"" + version + "\",\"outdated\":" + (compare(current, version) < 0) + "}}").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/gn_server.jar")) {
                body = jar;
            } else if (path.equals("/gn_server.jar.sha256")) {
                body = (sha256 + "\n").getBytes(StandardCharsets.UTF_8);
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Update server stand-in on port 443, serving version " + version + ", sha256 " + sha256);
    }

    // Compares dotted version numbers part by part
    static int compare(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? Integer.parseInt(left[i].replaceAll("\\D", "0")) : 0;
            int r = i < right.length ? Integer.parseInt(right[i].replaceAll("\\D", "0")) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }
}
