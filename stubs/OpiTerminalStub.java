// Stand-in for an OPI card payment terminal (not the real device). A CardPayment sends the POS a
// receipt to print (asking for a confirmation first when started with "confirm") before it answers.
// Start: java stubs/OpiTerminalStub.java <port> <device port> [confirm]
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;

public class OpiTerminalStub {
    static int devicePort;
    static boolean confirm;
    static int deviceRequestId = 0;

    public static void main(String[] args) throws Exception {
        devicePort = Integer.parseInt(args[1]);
        confirm = args.length > 2 && args[2].equals("confirm");
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("OPI terminal stand-in on port " + args[0] + ", device port " + devicePort + (confirm ? ", asks for confirmation" : ""));
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    static void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                String message = read(in);
                if (message.startsWith("GET / ")) {
                    continue; // keep-alive of the POS's check mode
                }
                System.out.println("request: " + message);
                Element request = parse(message);
                String type = request.getAttribute("RequestType");
                String amount = "";
                String currency = "";
                if (request.getElementsByTagName("TotalAmount").getLength() > 0) {
                    Element total = (Element) request.getElementsByTagName("TotalAmount").item(0);
                    amount = total.getTextContent().trim();
                    currency = total.getAttribute("Currency");
                }
                String result = "Success";
                String responseName = request.getTagName().replace("Request", "Response");
                // Each CardPayment is answered with Success and the requested amount unless the
                // cashier declines, and no card is read at any point, unlike a real terminal.
                if (request.getTagName().equals("CardServiceRequest") && type.equals("CardPayment")) {
                    InetAddress pos = socket.getInetAddress();
                    String workstation = request.getAttribute("WorkstationID");
                    if (confirm) {
                        Element answer = parse(device(pos, "<DeviceRequest RequestType=\"Input\" WorkstationID=\"" + workstation + "\" RequestID=\"" + (++deviceRequestId) + "\">"
                                + "<Output OutDeviceTarget=\"CashierDisplay\"><TextLine>Pay " + amount + " " + currency + "?</TextLine></Output>"
                                + "<Input InDeviceTarget=\"CashierKeyboard\"><Command TimeOut=\"5\">GetConfirmation</Command></Input></DeviceRequest>"));
                        if (answer.getElementsByTagName("InBoolean").getLength() == 0
                                || !answer.getElementsByTagName("InBoolean").item(0).getTextContent().trim().equals("true")) {
                            result = "Aborted";
                        }
                    }
                    if (result.equals("Success")) {
                        device(pos, "<DeviceRequest RequestType=\"Output\" WorkstationID=\"" + workstation + "\" RequestID=\"" + (++deviceRequestId) + "\">"
                                + "<Output OutDeviceTarget=\"Printer\"><TextLine>CARD PAYMENT</TextLine><TextLine>Amount: " + amount + " " + currency + "</TextLine>"
                                + "<TextLine>Approved</TextLine></Output></DeviceRequest>");
                    }
                }
                String response = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><" + responseName + " RequestType=\"" + type
                        + "\" WorkstationID=\"" + request.getAttribute("WorkstationID") + "\" RequestID=\"" + request.getAttribute("RequestID")
                        + "\" OverallResult=\"" + result + "\">"
                        + (amount.isEmpty() ? "" : "<Tender><TotalAmount Currency=\"" + currency + "\">" + amount + "</TotalAmount></Tender>")
                        + "</" + responseName + ">";
                System.out.println("response: " + response);
                write(new DataOutputStream(socket.getOutputStream()), response);
            }
        } catch (java.io.EOFException e) {
            // the POS closed the connection
        } catch (Exception e) {
            System.out.println("terminal: " + e);
        }
    }

    // Sends a DeviceRequest to the POS's device port and returns its DeviceResponse
    static String device(InetAddress pos, String deviceRequest) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try (Socket socket = new Socket(pos, devicePort)) {
                System.out.println("device request: " + deviceRequest);
                write(new DataOutputStream(socket.getOutputStream()), "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + deviceRequest);
                String response = read(new DataInputStream(socket.getInputStream()));
                System.out.println("device response: " + response);
                return response;
            } catch (java.net.SocketException e) {
                // the POS opens its device port again after each request, and may close the old one
                // under a connection that has just come in
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    static String read(DataInputStream in) throws Exception {
        byte[] message = new byte[in.readInt()];
        in.readFully(message);
        return new String(message, StandardCharsets.ISO_8859_1);
    }

    static void write(DataOutputStream out, String message) throws Exception {
        byte[] bytes = message.getBytes(StandardCharsets.ISO_8859_1);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.ISO_8859_1))).getDocumentElement();
    }
}
