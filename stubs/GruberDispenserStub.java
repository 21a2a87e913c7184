// Stand-in for a Gruber drink dispenser (not the real device), over UDP: checks each telegram,
// keeps the credits it was sent and pours them on ENQ. Start: java stubs/GruberDispenserStub.java <port>
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GruberDispenserStub {
    static final char STX = 2, ETX = 3, ENQ = 5, ACK = 6, NAK = 21;
    // "waiter plu" -> credit; plu -> article title; waiter -> table
    static final Map<String, Integer> credits = new LinkedHashMap<>();
    static final Map<Integer, String> articles = new LinkedHashMap<>();
    static final Map<Integer, Integer> tables = new LinkedHashMap<>();
    static int pours = 0;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        try (DatagramSocket socket = new DatagramSocket(port)) {
            System.out.println("Gruber dispenser stand-in on UDP port " + port);
            while (true) {
                DatagramPacket packet = new DatagramPacket(new byte[256], 256);
                socket.receive(packet);
                String telegram = new String(packet.getData(), 0, packet.getLength(), "ISO-8859-1");
                String answer = answer(telegram);
                System.out.println("received " + telegram.replaceAll("[\\x00-\\x1f]", ".") + " -> " + (answer == null ? "-" : answer.replaceAll("[\\x00-\\x1f]", ".")));
                if (answer != null) {
                    byte[] bytes = answer.getBytes("ISO-8859-1");
                    socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                }
            }
        }
    }

    static String answer(String telegram) {
        if (telegram.equals("" + ENQ)) {
            for (Map.Entry<String, Integer> credit : credits.entrySet()) {
                if (credit.getValue() > 0) {
                    int waiter = Integer.parseInt(credit.getKey().split(" ")[0]);
                    int plu = Integer.parseInt(credit.getKey().split(" ")[1]);
                    String record = String.format("%03d1%04d%05d%05d+0010000%02d", waiter, tables.getOrDefault(waiter, 0), plu, credit.getValue(), pours++ % 100);
                    credit.setValue(0);
                    printTotals();
                    return withLrc(record + ETX);
                }
            }
            return "" + NAK;
        }
        if (telegram.equals("" + ACK) || telegram.equals("" + NAK)) {
            return null;
        }
        int end = telegram.indexOf(ETX);
        if (telegram.charAt(0) != STX || end < 0 || end + 2 != telegram.length() || lrc(telegram.substring(1, end + 1)) != telegram.charAt(end + 1)) {
            return "" + NAK;
        }
        String body = telegram.substring(1, end);
        switch (body.charAt(0)) {
            case 'b':
            case 's': {
                String key = Integer.parseInt(body.substring(1, 4)) + " " + Integer.parseInt(body.substring(4, 8));
                int amount = Integer.parseInt(body.substring(9, 14)) * (body.charAt(8) == '-' ? -1 : 1);
                credits.merge(key, amount, Integer::sum);
                printTotals();
                return "" + ACK;
            }
            case 'm': {
                // the position-th credit of the waiter
                int waiter = Integer.parseInt(body.substring(1, 4));
                List<String> held = new ArrayList<>();
                credits.forEach((key, credit) -> {
                    if (key.startsWith(waiter + " ")) {
                        held.add(String.format("%03d001%04d+%05d", waiter, Integer.parseInt(key.split(" ")[1]), credit));
                    }
                });
                int position = body.charAt(4) - '0';
                return position < held.size() ? withLrc("m" + held.get(position) + ETX) : "" + NAK;
            }
            case 'n': {
                List<Integer> plus = new ArrayList<>(articles.keySet());
                int position = body.charAt(1) - '0';
                return position < plus.size() ? withLrc(String.format("n%04d%-16.16s", plus.get(position), articles.get(plus.get(position))) + ETX) : "" + NAK;
            }
            case 'p':
                articles.put(Integer.parseInt(body.substring(1, 5)), body.substring(5, 23).trim());
                return "" + ACK;
            case 'a':
                articles.put(Integer.parseInt(body.substring(1, 5)), body.substring(13, body.length() - 4).trim());
                return "" + ACK;
            case 'u':
                tables.put(Integer.parseInt(body.substring(5, 8)), Integer.parseInt(body.substring(1, 5)));
                return "" + ACK;
            default:
                return "" + ACK;
        }
    }

    static String withLrc(String record) {
        return STX + record + lrc(record);
    }

    static char lrc(String bytes) {
        int lrc = 0;
        for (char c : bytes.toCharArray()) {
            lrc ^= c;
        }
        return (char) (lrc & 0xFF);
    }

    static void printTotals() {
        System.out.println("credits (waiter plu=amount): " + credits);
    }
}
