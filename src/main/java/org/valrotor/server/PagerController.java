/*
 * Sends a pager number as a 5-byte frame over a serial port chosen by name from the request JSON;
 * main runs one sample request. request returns null on success or when port or number is missing.
 * It returns 1 when the port is not found, fails to open, or the write throws.
 */
package org.valrotor.server;

import com.fazecast.jSerialComm.SerialPort;

import java.nio.ByteBuffer;

import org.jboss.netty.channel.Channel;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class PagerController {

    /**
     * The port value is a path whose last segment must equal a system port name, e.g. "/dev/ttyS1"
     * matches "ttyS1"; if several ports match, the last one wins.
     */
    public static Integer request(JSONObject data, Channel channel, String requestGuid) {
        if (data.containsKey("port") && data.containsKey("number")) {
            Integer number = Integer.parseInt(data.get("number").toString());

            String[] parts = data.get("port").toString().split("/");
            String portName = parts[parts.length - 1];

            SerialPort port = null;
            for (SerialPort sp : SerialPort.getCommPorts()) {
                if (sp.getSystemPortName().equals(portName)) {
                    port = sp;
                }
            }

            if (port == null) {
                TimedLog.println("Serial port not found: " + portName);
                return 1;
            }

            try {
                TimedLog.println("Connecting to: " + port.getSystemPortName());
                TimedLog.println("Port opened: " + port.openPort());
                if (!port.isOpen()) {
                    return 1;
                }
                // The line is set to 9600 baud, 8 data bits, one stop bit and no parity.
                port.setBaudRate(9600);
                port.setNumDataBits(8);
                port.setNumStopBits(SerialPort.ONE_STOP_BIT);
                port.setParity(SerialPort.NO_PARITY);
                // A blocking write waits until the frame is sent, before closePort flushes the buffers
                port.setComPortTimeouts(SerialPort.TIMEOUT_WRITE_BLOCKING, 0, 0);

                // Frame layout: two fixed header bytes, the low two bytes of the number in
                // big-endian order, then a checksum.
                byte[] bytes = new byte[5];

                bytes[0] = (byte) 0x02;
                bytes[1] = (byte) 0x01;

                ByteBuffer numberBuffer = ByteBuffer.allocate(4);

                numberBuffer.putInt(number);

                byte[] byteArray = numberBuffer.array();

                // Only the lower 16 bits are sent, so 65540 (0x00010004) goes out as 0x00 0x04.
                // For number 4 the bytes are 0x00 0x04 and the checksum is 1^0^4 = 5.
                bytes[2] = byteArray[2];
                bytes[3] = byteArray[3];

                // checksum over the two number bytes
                bytes[4] = (byte) (0xFF & (1 ^ byteArray[2] ^ byteArray[3]));

                port.writeBytes(bytes, bytes.length);

                TimedLog.println("Port closed: " + port.closePort());
            } catch (Exception e) {
                TimedLog.println(e);

                return 1;
            }

            return null;
        }

        return null;
    }

    /**
     * Parses a fixed sample request and sends it; malformed JSON logs the position of the error.
     */
    public static void main(String[] args) {
        String pagerRequest = "{"
                + "\"number\": \"4\""
                + ",\"port\": \"/dev/tty.usbserial-FTHE9F7Q\""
                + "}";

        try {
        request(
                (JSONObject) new JSONParser().parse(pagerRequest),
                null,
                null
        );
        } catch(ParseException e) {
            TimedLog.println("position: " + e.getPosition());
            TimedLog.println(e);
        }
    }
}
