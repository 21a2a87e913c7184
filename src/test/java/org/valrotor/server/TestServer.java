/*
 * start probes ports, runs Server.main once and caches the port that later calls return. Each
 * Client connects to /websocket on that port and turns every complete text message into a queued
 * JSONObject, which send and next take in arrival order.
 */
package org.valrotor.server;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The real Server, started once per test JVM on free ports, and a WebSocket client for it.
 */
class TestServer {
    /**
     * Stays 0 until Server.main has returned; if main throws, it stays 0 and the next call tries
     * again.
     */
    private static int port = 0;

    static synchronized int start() throws Exception {
        if (port == 0) {
            int candidate;
            do {
                candidate = freePort();
            } while (candidate > 65000 || !free(candidate + 1) || !free(candidate + 2));
            Server.main(new String[]{String.valueOf(candidate)});
            port = candidate;
        }
        return port;
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static boolean free(int candidate) {
        try (ServerSocket socket = new ServerSocket(candidate)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static class Client implements WebSocket.Listener {
        final BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>();
        final WebSocket socket;
        /**
         * Collects fragments until the last one arrives, then starts over.
         */
        private StringBuilder text = new StringBuilder();

        Client() throws Exception {
            socket = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create("ws://127.0.0.1:" + start() + "/websocket"), this).join();
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                messages.add((JSONObject) JSONValue.parse(text.toString()));
                text = new StringBuilder();
            }
            // Asks for the next message; without it the listener receives no more.
            webSocket.request(1);
            return null;
        }

        JSONObject send(String json) throws Exception {
            socket.sendText(json, true).join();
            return next();
        }

        JSONObject next() throws Exception {
            // Gives null after 20 seconds without a message, not an exception.
            return messages.poll(20, TimeUnit.SECONDS);
        }

        void close() {
            socket.abort();
        }
    }
}
