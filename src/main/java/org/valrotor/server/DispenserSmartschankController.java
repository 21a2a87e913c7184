/*
 * Sends a dispenser request as one line of JSON over TCP to the ip and port it names, and returns
 * the first line the dispenser sends back, parsed as JSON. A null result covers four cases: the
 * request had no ip or port, the connect took longer than 5 s, no reply came within 10 s, or the
 * reply was not a JSON object. The caller can't tell these cases apart.
 */
package org.valrotor.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.jboss.netty.channel.Channel;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class DispenserSmartschankController
{
    public static JSONObject request(JSONObject request, Channel channel, String requestGuid)
    {
        // Require ip and port
        if(!request.containsKey("ip") || !request.containsKey("port"))
        {
            return null;
        }

        try(Socket socket = new Socket())
        {
            socket.connect(new InetSocketAddress(request.get("ip").toString(), Integer.parseInt(request.get("port").toString())), 5000);
            socket.setSoTimeout(10000);

            // One line of JSON each way
            TimedLog.println("Sending to dispenser: " + request.toJSONString());
            OutputStream out = socket.getOutputStream();
            out.write((request.toJSONString() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();

            // readLine gives null when the dispenser closes the connection before sending a
            // newline, and the parse below then throws into the catch.
            String response = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            TimedLog.println("Receiving from dispenser: " + response);

            return (JSONObject) new JSONParser().parse(response);
        }
        catch(Exception e)
        {
            TimedLog.println(e);
            return null;
        }
    }
}
