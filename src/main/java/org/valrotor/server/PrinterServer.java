/*
 * Accepts one connection on TCP port 9100 and dumps what arrives, as text and byte by byte, then
 * closes; main runs it once.
 */
package org.valrotor.server;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class PrinterServer {

    private ServerSocket serverSocket = null;

    private Socket socket = null;

    public void listen() {
        try {
            serverSocket = new ServerSocket(9100);

            socket = serverSocket.accept();

            InputStream in = socket.getInputStream();

            byte[] responseData = new byte[50];

            // At most 50 bytes are read, with a timeout of 1000 passed to PrinterController;
            // bytesReceived holds how many arrived.
            int bytesReceived = PrinterController.readInputStreamWithTimeout(in, responseData, 1000);

            String strData = new String(responseData, "ISO-8859-1");

            System.out.printf("\n-------- DEVICE RECEIVING -----\n%s\n", strData);

            TimedLog.println("LENGTH: " + bytesReceived);

            // The whole buffer is printed, so positions that were never filled show as 0.
            for(int i = 0; i < responseData.length; i++) {
                TimedLog.println(responseData[i]);
            }

            socket.close();
            serverSocket.close();
        } catch(Exception e) {
            TimedLog.println(e.toString());

            try {
                // Both sockets are closed on error as well, which frees the port for a later run.
                if (socket != null) {
                    socket.close();
                }
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (Exception e2) {}
        }
    }

    public PrinterServer() {}

    public static void main(String[] args) {
        PrinterServer printerServer = new PrinterServer();

        printerServer.listen();
    }
}
