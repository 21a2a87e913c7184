/*
 * Runs one card transaction against an OPI terminal. First it starts an OpiServer thread on
 * device_port to take the terminal's DeviceRequests. Then it connects to the terminal, converts
 * the JSON request to XML, sends it in a length-prefixed frame and waits for a single framed
 * reply. The reply XML is turned back into JSON, and the listener's deviceRequests are added to
 * it. When check is true, a second OpiServer is handed the terminal socket and the listener. Both
 * threads are told to terminate whatever the outcome, and any exception gives null.
 */
package org.valrotor.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jboss.netty.channel.Channel;
import org.json.XML;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Sends an OPI CardServiceRequest or ServiceRequest to the card terminal, while an OpiServer
 * answers the terminal's DeviceRequests on the device port.
 */
public class OpiController {

    public static JSONObject request(JSONObject json, Channel channel, String requestGuid) {
        // Any request without CardServiceRequest is treated as a ServiceRequest. The chosen key is
        // both the JSON field that is read and the name of the XML root element.
        String rootName = json.containsKey("CardServiceRequest") ? "CardServiceRequest" : "ServiceRequest";
        JSONObject opiRequest = (JSONObject) json.get(rootName);

        OpiServer listener = new OpiServer();
        listener.port = Integer.parseInt(json.get("device_port").toString());
        listener.terminalID = String.valueOf(opiRequest.get("WorkstationID"));
        listener.currentChannel = channel;
        listener.reuseSocket = json.containsKey("reuseSocket") && Boolean.parseBoolean(json.get("reuseSocket").toString());
        // The listener is started before the request goes out, because the terminal's
        // DeviceRequests arrive while this thread is still waiting for the reply below.
        new Thread(listener).start();

        OpiServer checker = null;

        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(json.get("ip").toString(), Integer.parseInt(json.get("port").toString())), 5000);

            // The checker is created only when check is true; it gets the open terminal socket and
            // the listener.
            if (json.containsKey("check") && Boolean.parseBoolean(json.get("check").toString())) {
                checker = new OpiServer();
                checker.checkSocket = socket;
                checker.checkListener = listener;
                new Thread(checker).start();
            }

            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.appendChild(toElement(doc, rootName, opiRequest));

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The XML declaration names ISO-8859-1 to match the byte encoding used for the frame
            // below.
            transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));

            System.out.printf("\n-------- CARD WRITING -----\n%s", writer);

            // 4-byte big-endian length, then the message, in both directions
            byte[] requestBytes = writer.toString().getBytes("ISO-8859-1");
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(requestBytes.length);
            out.write(requestBytes);
            out.flush();

            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The array size comes from the terminal's 4-byte prefix. If the connection closes
            // before a full frame arrives, readInt or readFully throws EOFException into the
            // catch.
            byte[] responseBytes = new byte[in.readInt()];
            in.readFully(responseBytes);
            String responseData = new String(responseBytes, "ISO-8859-1");

            System.out.printf("\n-------- CARD RECEIVING -----\n%s", responseData);

            // XML.toJSONObject maps attributes to fields and element text to "content". The round
            // trip through a string turns the org.json object into a json-simple one, so that
            // fields can be added to it.
            JSONObject response = (JSONObject) JSONValue.parse(XML.toJSONObject(responseData).toString());
            response.put("DeviceRequests", listener.deviceRequests);
            return response;
        } catch (Exception e) {
            TimedLog.println(e);
            return null;
        } finally {
            // terminate is called in every outcome, including the null return from the catch.
            listener.terminate();
            if (checker != null) {
                checker.terminate();
            }
        }
    }

    /**
     * The reverse of XML.toJSONObject: scalar values become attributes, "content" the element's
     * text, objects child elements and arrays repeated elements.
     */
    private static Element toElement(Document doc, String name, Object value) {
        Element element = doc.createElement(name);

        // A value that is not an object, such as a string item of an array, becomes the element's
        // text.
        if (!(value instanceof JSONObject)) {
            element.setTextContent(String.valueOf(value));
            return element;
        }

        // Example: key TotalAmount with {"Currency":"EUR","content":12.5} gives <TotalAmount
        // Currency="EUR">12.5</TotalAmount>.
        for (Object key : ((JSONObject) value).keySet()) {
            Object child = ((JSONObject) value).get(key);

            if (key.equals("content")) {
                element.appendChild(doc.createTextNode(String.valueOf(child)));
            } else if (child instanceof JSONArray) {
                // Each array item becomes its own element under the same key, so ["a","b"] under
                // Item gives two Item elements, with the texts a and b.
                for (Object item : (JSONArray) child) {
                    element.appendChild(toElement(doc, key.toString(), item));
                }
            } else if (child instanceof JSONObject) {
                element.appendChild(toElement(doc, key.toString(), child));
            } else {
                element.setAttribute(key.toString(), String.valueOf(child));
            }
        }

        return element;
    }
}
