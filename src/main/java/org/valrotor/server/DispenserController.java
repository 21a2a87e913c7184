/*
 * Routes a JSON dispenser request to one of two controllers, choosing by its "type" field and
 * passing the channel and request guid through unchanged. A main method parses a sample request
 * and dispatches it, logging any parse error.
 */
package org.valrotor.server;

import org.jboss.netty.channel.Channel;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class DispenserController {

    public static JSONObject request(JSONObject request, Channel channel, String requestGuid) {
        // The match is exact and case-sensitive, so a missing key or any other value (for example
        // "Smartschank", or a number such as 5 that becomes "5") goes to the Gruber branch.
        if (request.containsKey("type") && request.get("type").toString().equals("smartschank")) {
            return DispenserSmartschankController.request(request, channel, requestGuid);
        } else {
            return DispenserGruberController.request(request, channel, requestGuid);
        }
    }

    public static void main(String[] args) {
        // The sample's type is "smartschank", so dispatch takes the first branch.
        String dispenserRequest = "{\"type\": \"smartschank\"," +
                    "\"method\": \"Credit\"," +
                    "\"waiter\": 2," +
                    "\"position\": 1," +
                    "\"plu\": 101," +
                    "\"amount\": 2," +
                    "\"title\": \"Coca Cola\"," +
                    "\"table\": 40," +
                    "\"ip\": \"10.10.50.135\"," +
                    "\"port\": \"28001\"" +
                    "}";
        JSONParser parser = new JSONParser();
        JSONObject json = null;
        try {
            // The cast expects a top-level JSON object.
            json = (JSONObject) parser.parse(dispenserRequest);
            // Channel and request guid are passed as null here.
            request(json, null, null);
        } catch (ParseException e) {
            // The position is the character offset in dispenserRequest where parsing stopped.
            TimedLog.println("position: " + e.getPosition());
            TimedLog.println(e);
        }
    }

}
