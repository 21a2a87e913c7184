/*
 * Serves one length-prefixed XML device request per listen() call over a raw TCP socket and
 * answers with a DeviceResponse in the same framing. Each request is turned into JSON and
 * broadcast as a WebSocket text frame to other channels from the same host as currentChannel. It
 * is also kept in deviceRequests when it targets a printer or journal. An input command blocks the
 * worker until another thread puts the answer into responseInputs under the request's RequestID,
 * or until a timeout. run() loops on listen() or, when checkSocket is set, on check(), which sends
 * keep-alive probes until the watched listener has been idle for a minute.
 */
package org.valrotor.server;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.json.XML;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An instance acts either as a listener or, with checkSocket set, as a checker of another
 * listener; terminate() or a check timeout ends its run() loop.
 */
public class OpiServer implements Runnable {

    // Filled by the server's worker threads, read by each listener's thread
    public static Map responseInputs = new ConcurrentHashMap();

    /**
     * When true, listen() keeps the accepted connection and the next call reads from it again
     * without a new accept; when false, both sockets are closed after each answer.
     */
    public Boolean reuseSocket = false;

    /**
     * Opened lazily on port, and opened again by listen() whenever it has been closed.
     */
    private ServerSocket serverSocket = null;

    /**
     * The listener whose lastAccepted time this checker watches; with null, probing goes on with
     * no idle limit.
     */
    public OpiServer checkListener = null;
    /**
     * A non-null value makes run() call check() in place of listen().
     */
    public Socket checkSocket = null;

    private Socket socket = null;

    /**
     * Sent back as the WorkstationID attribute of every DeviceResponse.
     */
    public String terminalID = null;

    /**
     * Volatile so that a call to terminate() from another thread stops the run() loop.
     */
    private volatile boolean running = true;

    /**
     * Its remote host decides which WebSocket channels get the broadcast; this channel itself is
     * skipped.
     */
    public Channel currentChannel = null;

    /**
     * Holds the converted Card of each request whose output target names Printer or Journal.
     */
    public JSONArray deviceRequests = new JSONArray();

    /**
     * Epoch millis of the latest accept or reuse, which check() compares against a 60-second
     * window.
     */
    public Long lastAccepted = null;

    /**
     * Must be set before listen() runs, because the server socket is bound to it.
     */
    public Integer port = null;

    /**
     * Handles a single exchange: it reads a 4-byte big-endian length and that many bytes, builds
     * and broadcasts the JSON request, waits for keyboard input if asked, writes the framed reply,
     * then closes or keeps the sockets. Any exception ends the exchange without a reply.
     */
    public void listen() {
        try {
            if(serverSocket == null || serverSocket.isClosed()) {
                serverSocket = new ServerSocket(port);
            }

            // A socket kept from an earlier exchange (reuseSocket) is read again without
            // accepting.
            if(socket == null || socket.isClosed()) {
                System.out.printf("\n-------- ACCEPT -----\n");

                socket = serverSocket.accept();

                System.out.printf("\n-------- ACCEPTED -----\n");
            } else {
                System.out.printf("\n-------- ACCEPTED REUSE -----\n");
            }
            lastAccepted = System.currentTimeMillis();

            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();

            byte[] dataLength = new byte[4];
            byte[] inputBytes = new byte[1];

            // readFully blocks until all four length bytes arrive, and throws EOFException if the
            // peer closes first.
            new DataInputStream(in).readFully(dataLength);

            int responseLength = ByteBuffer.wrap(dataLength).getInt();

            if(responseLength < 0) {
                throw new IOException("Invalid message length: " + responseLength);
            }

            ByteArrayOutputStream responseData = new ByteArrayOutputStream();

            // Reads one byte per call until exactly responseLength bytes are collected; a stream
            // that ends early raises EOFException, so a truncated message is never parsed.
            for(int i = 0; i < responseLength; i++) {
                if(in.read(inputBytes) < 0) {
                    throw new EOFException();
                }
                responseData.write(inputBytes[0]);
            }

            // ISO-8859-1 maps every byte to one char, so any byte sequence decodes without loss.
            String strData = new String(responseData.toByteArray(), "ISO-8859-1");

            System.out.printf("\n-------- DEVICE RECEIVING -----\n%s", strData);

            // org.json does the XML conversion, and the round trip through a string turns its
            // result into the json-simple objects that the rest of the method uses; attributes
            // become keys, so DeviceRequest holds RequestType, RequestID and child elements such
            // as Output and Input.
            JSONObject inputCard = (JSONObject) JSONValue.parse(XML.toJSONObject(strData).toString());

            JSONObject deviceRequest = new JSONObject();

            deviceRequest.put("Card", inputCard);
            deviceRequest.put("version", Server.APP_VERSION);
            deviceRequest.put("success", true);

            if(currentChannel != null) {
                String currentNetwork = currentChannel.getRemoteAddress().toString().replace("/", "").split(":")[0];

                for (Map.Entry entry : (Set<Map.Entry>) ServerHandler.channelMap.entrySet()) {
                    Channel channel = (Channel) entry.getValue();

                    TimedLog.println(channel.getRemoteAddress().toString().replace("/", ""));

                    // A frame goes only to open, connected channels from the same host, never back
                    // to currentChannel.
                    if(currentNetwork.equals(channel.getRemoteAddress().toString().replace("/", "").split(":")[0]) && currentChannel.getId() != channel.getId() && channel.isOpen() && channel.isConnected()) {
                        TimedLog.println("Sending broadcast to channel " + channel.getId() + " from channel " + currentChannel.getId());
                        channel.write(new TextWebSocketFrame(deviceRequest.toString()));
                    }
                }
            }

            // These are substring matches, so a target such as "PrinterA" also counts; requests
            // without Output are not stored.
            if(((JSONObject) inputCard.get("DeviceRequest")).containsKey("Output") &&
               (((JSONObject) ((JSONObject) inputCard.get("DeviceRequest")).get("Output")).get("OutDeviceTarget").toString().contains("Printer") ||
               ((JSONObject) ((JSONObject) inputCard.get("DeviceRequest")).get("Output")).get("OutDeviceTarget").toString().contains("Journal"))) {
                deviceRequests.add(inputCard);
            }

            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();

            Element rootElement = doc.createElement("DeviceResponse");

            // RequestType and RequestID are echoed from the request; if either is absent the
            // lookup throws, the catch block closes the sockets, and no response is sent.
            rootElement.setAttribute("RequestType", ((JSONObject) inputCard.get("DeviceRequest")).get("RequestType").toString());
            rootElement.setAttribute("WorkstationID", this.terminalID);
            rootElement.setAttribute("RequestID", ((JSONObject) inputCard.get("DeviceRequest")).get("RequestID").toString());
            rootElement.setAttribute("OverallResult", "Success");

            doc.appendChild(rootElement);

            // The Output element echoes the requested target and always reports Success.
            if(((JSONObject) inputCard.get("DeviceRequest")).containsKey("Output")) {
                Element outputElement = doc.createElement("Output");

                outputElement.setAttribute("OutDeviceTarget", ((JSONObject) ((JSONObject) inputCard.get("DeviceRequest")).get("Output")).get("OutDeviceTarget").toString());
                outputElement.setAttribute("OutResult", "Success");

                rootElement.appendChild(outputElement);
            }

            if(((JSONObject) inputCard.get("DeviceRequest")).containsKey("Input")) {
                if(((JSONObject) ((JSONObject) inputCard.get("DeviceRequest")).get("Input")).containsKey("Command")) {
                    JSONObject command = (JSONObject) ((JSONObject) ((JSONObject) inputCard.get("DeviceRequest")).get("Input")).get("Command");

                    // org.json puts the text of an element that also has attributes under the
                    // "content" key, which is where the command name is read.
                    String strCommand = (String) command.get("content");

                    String strCommandResponse = null;
                    String strDataElementName = null;

                    // Only these four commands wait for input; any other name leaves
                    // strDataElementName null, so the reply gets no Input element.
                    if(strCommand.equals("GetConfirmation")) {
                        strDataElementName = "InBoolean";
                    } else if(strCommand.equals("GetDecimals") || strCommand.equals("GetMenu")) {
                        strDataElementName = "InNumber";
                    } else if(strCommand.equals("GetChar")) {
                        strDataElementName = "InString";
                    }

                    if(strDataElementName != null && strCommandResponse == null) {
                        // TimeOut is given in seconds and defaults to 5; with TimeOut="30" the
                        // deadline becomes now + 30000 ms.
                        long timeOut = 5;

                        if (command.containsKey("TimeOut")) {
                            timeOut = Long.parseLong(command.get("TimeOut").toString());
                        }

                        long millisToWaitToTimeOut = System.currentTimeMillis() + (timeOut * 1000); // millis

                        Boolean inputRecord = true;

                        while (inputRecord) {
                            // Polls every 500 ms; removing the entry consumes the answer, so a
                            // later request with the same ID cannot read it again.
                            if (responseInputs.containsKey((((JSONObject) inputCard.get("DeviceRequest")).get("RequestID").toString()))) {
                                strCommandResponse = (String) responseInputs.get(((JSONObject) inputCard.get("DeviceRequest")).get("RequestID").toString());
                                responseInputs.remove(((JSONObject) inputCard.get("DeviceRequest")).get("RequestID").toString());

                                if (command.containsKey("UnpredictableNumber")) {
                                    // The XML conversion makes a digit-only value a number
                                    String salt = command.get("UnpredictableNumber").toString();

                                    // The salt is appended before hashing, e.g. answer "1234" with
                                    // salt 987 sends the SHA-256 of "1234987" as lowercase hex.
                                    String preArtifact = strCommandResponse + salt;

                                    strCommandResponse = Hashing.sha256().hashString(preArtifact, Charsets.UTF_8).toString();
                                }

                                break;
                            } else if (millisToWaitToTimeOut <= System.currentTimeMillis()) {
                                break;
                            }

                            Thread.sleep(500);
                        }
                    }

                    // Without an answer the Input element is left out, while OverallResult still
                    // reads Success.
                    if(strDataElementName != null && strCommandResponse != null) {
                        Element inputElement = doc.createElement("Input");

                        // The input source is always reported as CashierKeyboard with the result
                        // Success.
                        inputElement.setAttribute("InDeviceTarget", "CashierKeyboard");
                        inputElement.setAttribute("InResult", "Success");

                        rootElement.appendChild(inputElement);

                        Element inputValueElement = doc.createElement("InputValue");
                        inputElement.appendChild(inputValueElement);

                        Element dataElement = doc.createElement(strDataElementName);
                        inputValueElement.appendChild(dataElement);

                        dataElement.appendChild(doc.createTextNode(strCommandResponse));
                    }
                }
            }

            Transformer transformer = TransformerFactory.newInstance().newTransformer();

            // The transformer's own declaration is dropped and an ISO-8859-1 one is prepended
            // below, matching the encoding of the bytes written.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");

            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            DOMSource source = new DOMSource(doc);

            transformer.transform(source, result);

            String stringData = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>\n" + writer.toString();

            System.out.printf("\n-------- DEVICE WRITING -----\n%s", stringData);

            ByteBuffer lengthBuffer = ByteBuffer.allocate(4);

            // The length counts encoded bytes and uses the same 4-byte big-endian framing as the
            // request.
            lengthBuffer.putInt(stringData.getBytes("ISO-8859-1").length);

            out.write(lengthBuffer.array());
            out.write(stringData.getBytes("ISO-8859-1"));

            out.flush();

            // Closing the server socket as well means the next listen() binds the port again.
            if(!reuseSocket) {
                if (!socket.isClosed()) {
                    socket.close();
                }
                if (!serverSocket.isClosed()) {
                    serverSocket.close();
                }
            }
        } catch(Exception e) {
            TimedLog.println("listen " + e.toString());

            // A failure to bind the port stops the run() loop for good; other errors close both
            // sockets, and run() calls listen() again, which reopens them.
            if(e.toString().contains("java.net.BindException")) {
                terminate();
            } else {
                try {
                    if (socket != null && !socket.isClosed()) {
                        socket.close();
                    }

                    if (serverSocket != null && !serverSocket.isClosed()) {
                        serverSocket.close();
                    }
                } catch (Exception e2) {

                }
            }
        }
    }

    /**
     * On each pass it picks check() or listen(), depending on whether checkSocket is set.
     */
    @Override
    public void run() {
        while(running) {
            if(this.checkSocket != null) {
                check();
            } else {
                listen();
            }
        }
    }

    /**
     * Sends one probe every 5 seconds over checkSocket, with the same 4-byte length prefix that
     * listen() uses. Once checkListener has accepted nothing for 60 seconds, it stops its own loop
     * and closes the socket. Errors close checkSocket but leave running set.
     */
    public void check() {
        try {
            if (checkListener != null) {
                // For example, a last accept at t=0 makes any check at t=60000 ms or later close
                // the connection.
                if (checkListener.lastAccepted != null && checkListener.lastAccepted <= System.currentTimeMillis() - 60000) {
                    System.out.printf("\n-------- CHECK INACTIVITY CLOSE -----\n");
                    // Nothing is left to check once the socket is closed
                    running = false;
                    try {
                        if (!checkSocket.isClosed()) {
                            checkSocket.close();
                        }

                        return;
                    } catch (Exception e2) {
                        TimedLog.println("check close " + e2.toString());

                        return;
                    }
                }
            }

            OutputStream out = new DataOutputStream(checkSocket.getOutputStream());
            InputStream in = checkSocket.getInputStream();

            // This sleep sets the interval between probes.
            Thread.sleep(5000);

            System.out.printf("\n-------- CHECK -----\n");

            String httpRequest = "GET / HTTP/1.0\n\n";

            ByteBuffer lengthBuffer = ByteBuffer.allocate(4);

            lengthBuffer.putInt(httpRequest.getBytes().length);

            out.write(lengthBuffer.array());
            out.write(httpRequest.getBytes());

            out.flush();

            in.available();

            System.out.printf("\n-------- CHECKED -----\n");
        } catch(Exception e) {
            try {
                if (!checkSocket.isClosed()) {
                    checkSocket.close();
                }
            } catch(Exception e2) {
                TimedLog.println("check close " + e2.toString());
            }
            TimedLog.println("check " + e.toString());
        }
    }

    public OpiServer() {}

    /**
     * Clears running and closes both sockets; a listen() blocked in accept() then fails with an
     * exception, and run() exits after that pass.
     */
    public void terminate() {
        running = false;

        try {
            if(serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
            }

            if(socket != null && !socket.isClosed()) {
                socket.close();
            }
        } catch(Exception e) {}
    }
}
