// Stand-in for a German TSE (not the real device): signs each posted transaction with its own
// EC P-256 key and counts transactions and signatures. Start: java stubs/TseStub.java <port>
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TseStub {
    // the members of a flat JSON object: "name": "text" or "name": value
    static final Pattern MEMBER = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)");
    static long transactions = 0;
    static long signatures = 0;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        // The key pair is made anew on each start, so the serial number and public key change
        // every run, unlike a real TSE, which keeps its key.
        KeyPair keyPair = generator.generateKeyPair();
        String publicKey = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
        String serial = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(keyPair.getPublic().getEncoded()));

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/transactions", exchange -> {
            Map<String, String> request = new HashMap<>();
            Matcher matcher = MEMBER.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            while (matcher.find()) {
                request.put(matcher.group(1), matcher.group(3) != null ? matcher.group(3) : matcher.group(2));
            }
            int status = 200;
            String body;
            if (!request.containsKey("process_data")) {
                status = 400;
                body = "{\"error\":\"process_data is required\"}";
            } else {
                try {
                    String answer;
                    synchronized (TseStub.class) {
                        long transaction = ++transactions;
                        long counter = ++signatures;
                        String logTime = Instant.now().toString();
                        Signature signature = Signature.getInstance("SHA256withECDSA");
                        signature.initSign(keyPair.getPrivate());
                        // The signed data is the fields joined with '|', one signature per
                        // transaction, whereas a real TSE signs a structured log message for the
                        // start and the finish of each transaction.
                        signature.update(String.join("|", request.get("client_id"), request.get("process_type"),
                                request.get("process_data"), "" + transaction, "" + counter, logTime).getBytes(StandardCharsets.UTF_8));
                        answer = "{\"transaction_number\":" + transaction + ",\"signature_counter\":" + counter
                                + ",\"log_time\":\"" + logTime + "\",\"signature\":\"" + Base64.getEncoder().encodeToString(signature.sign())
                                + "\",\"serial_number\":\"" + serial + "\",\"public_key\":\"" + publicKey + "\"}";
                    }
                    body = answer;
                } catch (Exception e) {
                    status = 500;
                    body = "{\"error\":\"" + e + "\"}";
                }
            }
            System.out.println(status + " " + body);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("TSE stand-in on port " + port + ", serial " + serial);
    }
}
