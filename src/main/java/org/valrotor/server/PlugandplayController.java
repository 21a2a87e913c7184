/*
 * Finds hosts on the machine's own /24 networks and asks ESCPOS for their details, or looks up a
 * single address on request; results come back as one JSON object.
 */
package org.valrotor.server;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

public class PlugandplayController {
    private static List getPrinterDetails(List ips) {
        return new ESCPOS().getDeviceDetails(ips);
    }

    private static JSONObject getPrinterDetails(String ip) {
        return new ESCPOS().getDeviceDetails(ip);
    }

    private static List getPrinterIps(String ip) {
        return new HostScanner().scanNetwork(ip);
    }

    public static void init() throws Exception {
    }

    static JSONObject execute(JSONObject data) {
        JSONObject returnObj = new JSONObject();

        // A missing command, or any command other than "printer_details", runs the scan.
        switch (data.getOrDefault("command", "scan").toString()) {
            case "scan":
            default:
                String hostname = IpTools.getOwnHostname();
                List addresses = IpTools.getOwnAddresses(true);

                List printerIps = new ArrayList();

                for (String ip : (List<String>) addresses) {
                    printerIps.addAll(
                            getPrinterIps(ip.replaceAll("\\.[0-9]+$", ".0") + "/24")
                    );
                }

                returnObj.put("printer_ips", printerIps);
                returnObj.put("printer_details", getPrinterDetails(printerIps));

                returnObj.put("hostname", hostname);
                returnObj.put("addresses", addresses);
                break;
            case "printer_details":
                // Requires an "ip" key; without it the toString call throws.
                returnObj.put("details", getPrinterDetails(
                        data.get("ip").toString()
                ));
                break;
        }
        
        return returnObj;
    }

    public static void main(String[] args) {
        TimedLog.println(execute(new JSONObject()));
    }
}
