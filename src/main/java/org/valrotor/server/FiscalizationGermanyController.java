/*
 * Posts the whole request JSON, ip, port and type included, to /transactions on the TSE at the
 * given address and returns the TSE's JSON answer as the result. A request without ip or port gets
 * an error result and no HTTP call is made. Connection failures, the 2.5 s connect or 10 s read
 * timeouts, and an answer that is not JSON all throw to the caller.
 */
package org.valrotor.server;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Has a transaction signed by the shop's TSE, a device on the shop's network reached over HTTP.
 */
public class FiscalizationGermanyController {

    static JSONObject execute(JSONObject json) throws Exception {
        if (!json.containsKey("ip") || !json.containsKey("port")) {
            JSONObject result = new JSONObject();
            result.put("error", "ip and port are required");
            return result;
        }

        URL url = new URL("http://" + json.get("ip") + ":" + json.get("port") + "/transactions");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(2500);
        connection.setReadTimeout(10000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);

        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.toJSONString().getBytes(StandardCharsets.UTF_8));
        }

        // An error answer of the TSE holds "error" as well
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return (JSONObject) new JSONParser().parse(reader);
        }
    }
}
