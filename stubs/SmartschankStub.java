// Stand-in for a Smartschank drink dispenser (not the real device): one JSON line per request
// over TCP, keeping credits per waiter and PLU. Start: java stubs/SmartschankStub.java <port>
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmartschankStub {
    static final Map<String, Long> credits = new ConcurrentHashMap<>();
    // the members of a flat JSON object: "name": "text" or "name": value
    static final Pattern MEMBER = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)");

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("Smartschank stand-in on port " + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    static void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            String line;
            while ((line = in.readLine()) != null) {
                String answer = answer(line);
                System.out.println(line + " -> " + answer);
                out.println(answer);
            }
        } catch (Exception e) {
            System.out.println("smartschank: " + e);
        }
    }

    static String answer(String line) {
        Map<String, String> request = new HashMap<>();
        Matcher matcher = MEMBER.matcher(line);
        while (matcher.find()) {
            request.put(matcher.group(1), matcher.group(3) != null ? matcher.group(3) : matcher.group(2));
        }
        if (!request.containsKey("method") || !request.containsKey("waiter") || !request.containsKey("plu")) {
            return "{\"success\":false,\"error\":\"method, waiter and plu are required\"}";
        }
        if (!request.get("method").equals("Credit")) {
            return "{\"success\":false,\"error\":\"unknown method " + request.get("method") + "\"}";
        }
        long waiter = Long.parseLong(request.get("waiter"));
        long plu = Long.parseLong(request.get("plu"));
        long credit = credits.merge(waiter + " " + plu, Long.parseLong(request.getOrDefault("amount", "0")), Long::sum);
        return "{\"success\":true,\"method\":\"Credit\",\"waiter\":" + waiter + ",\"plu\":" + plu + ",\"credit\":" + credit + "}";
    }
}
