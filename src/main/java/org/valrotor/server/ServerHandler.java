/*
 * Serves a small HTTP and WebSocket front end on Netty 3, where messageReceived sends HTTP
 * requests to handleHttpRequest and WebSocket frames to handleWebSocketFrame. GET / renders an
 * HTML status page of registered WebSocket channels and JVM/system properties, POST / starts
 * Server.processUpdate and returns a page that polls POST /status, GET /json runs a command taken
 * from the query string, and GET /websocket performs the handshake and registers the channel. JSON
 * commands from /json and from complete WebSocket messages both go through processData, which
 * dispatches on the first matching top-level key to a controller and builds one result object. The
 * static channelMap, channelFragments and responseCache are shared by all handler instances, and
 * processData also prunes dead channels and hour-old cached responses after each command it runs.
 */
package org.valrotor.server;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import org.jboss.netty.util.CharsetUtil;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import static com.sun.jna.Platform.isAndroid;
import static org.valrotor.server.Server.APP_NAME;
import static org.valrotor.server.Server.APP_VERSION;
import static org.valrotor.server.Server.disableUpdate;
import static org.valrotor.server.Server.lang;
import static org.jboss.netty.buffer.ChannelBuffers.copiedBuffer;
import static org.jboss.netty.handler.codec.http.HttpHeaders.isKeepAlive;
import static org.jboss.netty.handler.codec.http.HttpHeaders.setContentLength;
import static org.jboss.netty.handler.codec.http.HttpMethod.GET;
import static org.jboss.netty.handler.codec.http.HttpMethod.POST;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.BAD_REQUEST;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.NOT_FOUND;
import static org.jboss.netty.handler.codec.http.HttpResponseStatus.OK;
import static org.jboss.netty.handler.codec.http.HttpVersion.HTTP_1_1;

/**
 * ServerHandler Class
 */
public class ServerHandler extends SimpleChannelUpstreamHandler {

    /**
     * Matched with startsWith, so a query string after the path is accepted, as in
     * "/json?callback=cb&data=...".
     */
    private static final String JSON_PATH = "/json";
    /**
     * Also used by getWebSocketLocation to build the handshake URL, so the routed path and the
     * advertised location stay the same.
     */
    private static final String WEBSOCKET_PATH = "/websocket";
    // Shared by all worker threads; the response cache keeps its insertion order
    public static Map channelMap = new ConcurrentHashMap();
    /**
     * Keyed by channel id, it holds the text of a WebSocket message collected from non-final
     * fragments; the entry is removed when the final fragment arrives.
     */
    public static Map channelFragments = new ConcurrentHashMap();
    /**
     * Maps a request_guid string to a JSONObject with "response" (the result returned for it) and
     * "time" (milliseconds when stored); processData answers a repeated guid from here and drops
     * entries older than one hour.
     */
    public static Map responseCache = Collections.synchronizedMap(new LinkedHashMap());

    /**
     * Set by the /websocket branch of handleHttpRequest on this handler instance, and used by
     * handleWebSocketFrame to answer close frames on the same channel.
     */
    private WebSocketServerHandshaker handshaker;

    /**
     * Handle HTTP requests
     *
     * @param ctx Context
     * @param req HTTP request
     * @throws Exception
     */
    private void handleHttpRequest(ChannelHandlerContext ctx, HttpRequest req) throws Exception {
        // Only GET and POST are routed; any other method, or a path no branch matches, falls
        // through to the 404 at the end of the method.
        if (req.getMethod() == GET) {
            // Exact match, so "/?x=1" matches none of the GET branches and gets 404.
            if (req.getUri().equals("/")) {

                HttpResponse res = new DefaultHttpResponse(HTTP_1_1, OK);

                // The reload link assigns window.location to itself, which reloads the page with a
                // GET instead of resubmitting the update POST.
                String responseContent = "<h1><b>" + lang("app.name") + "</b> " + APP_VERSION + " " +
                        "<a href=\"javascript:window.location = window.location;\" " +
                        "class=\"reload button button-normal\">" + lang("webview.refresh") + "</a></h1>";

                // The update button is shown only while updates are enabled; its form posts to
                // "/", which is the POST branch below that starts the update.
                if (!disableUpdate) {
                    responseContent += "<form action=\"/\" method=\"POST\">" +
                            "<input type=\"submit\" class=\"button button-highlight\" value=\"" + lang("update.search") + "\">";

                    // When VersionCheck reports the running version as outdated, the stable
                    // version is added next to the button, styled by the outdatedVersion class
                    // from htmlFrame.
                    VersionCheck vc = VersionCheck.getInstance();
                    if (vc.isOutdated()) {
                        responseContent += " <span class=\"outdatedVersion\">" + lang("update.stableversion") + ": " +
                                vc.getStableVersion() + "</span>";
                    }

                    responseContent += "</form><br><br>";
                }

                responseContent += "<h2>" + lang("server.connections") + ":</h2>";
                responseContent += "<pre>";

                // Lists every entry in channelMap, including closed or disconnected channels
                // marked as such, because entries are only pruned inside processData.
                Iterator it = channelMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry) it.next();

                    Channel channel = (Channel) pairs.getValue();

                    String[] adress = channel.getRemoteAddress().toString().replace("/", "").split(":");

                    responseContent += "# " + channel.getId() +
                            " (" + adress[0] + ":" + adress[1] + ")" +
                            (!channel.isOpen() ? " CLOSED" : "") +
                            (!channel.isConnected() ? " DISCONNECTED" : "") +
                            "\n";
                }

                // With no registered channels the list shows a single placeholder line instead.
                if (channelMap.entrySet().size() == 0) {
                    responseContent += "* " + lang("server.noconnections") + " *";
                }

                responseContent += "</pre>";


                // The catch below discards any exception, so a failing step stops adding to this
                // section while the rest of the page is still sent.
                try {
                    Properties properties = System.getProperties();

                    responseContent += "<h2>" + lang("server.system") + ":</h2>";
                    responseContent += "<pre>";

                    // On Android, detected through JNA's Platform, only a fixed OS name is shown;
                    // elsewhere os.name, os.version and os.arch each appear when set.
                    if (isAndroid()) {
                        responseContent += "os.name: Android" + "\n";
                    } else {
                        if (properties.get("os.name") != null) {
                            responseContent += "os.name: " + properties.get("os.name") + "\n";
                        }
                        if (properties.get("os.version") != null) {
                            responseContent += "os.version: " + properties.get("os.version") + "\n";
                        }
                        if (properties.get("os.arch") != null) {
                            responseContent += "os.arch: " + properties.get("os.arch") + "\n";
                        }
                    }
                    // Each property line is added only when the property is non-null, so absent
                    // ones leave no empty line.
                    if (properties.get("http.agent") != null) {
                        responseContent += "http.agent: " + properties.get("http.agent") + "\n";
                    }
                    if (properties.get("java.runtime.name") != null) {
                        responseContent += "java.runtime.name: " + properties.get("java.runtime.name") + "\n";
                    }
                    if (properties.get("java.runtime.version") != null) {
                        responseContent += "java.runtime.version: " + properties.get("java.runtime.version") + "\n";
                    }
                    if (properties.get("user.name") != null) {
                        responseContent += "user.name: " + properties.get("user.name") + "\n";
                    }
                    if (properties.get("user.dir") != null) {
                        responseContent += "user.dir: " + properties.get("user.dir") + "\n";
                    }
                    if (properties.get("java.class.path") != null) {
                        responseContent += "java.class.path: " + properties.get("java.class.path") + "\n";
                    }
                    // The hostname lookup has its own try, so a resolution failure omits only the
                    // hostname line; getLocalHost is called twice, once for the check and once for
                    // the value.
                    try {
                        if (InetAddress.getLocalHost().getHostName() != null) {
                            responseContent += "hostname: " + InetAddress.getLocalHost().getHostName() + "\n";
                        }
                    } catch (Exception e) {
                    }
                    // The protection domain and code source are checked for null before the code
                    // location is read; getFile gives the path part of that URL.
                    if (Server.class.getProtectionDomain() != null && Server.class.getProtectionDomain().getCodeSource() != null) {
                        responseContent += "location: " + Server.class.getProtectionDomain().getCodeSource().getLocation().getFile() + "\n";
                    }
                    responseContent += "processors: " + Runtime.getRuntime().availableProcessors() + "\n";

                    // Runtime.maxMemory returns Long.MAX_VALUE when the heap has no limit, which
                    // is shown as "no limit"; otherwise the byte count is shown, e.g. "268435456
                    // bytes".
                    String max = (Runtime.getRuntime().maxMemory() == Long.MAX_VALUE ? "no limit" : Runtime.getRuntime().maxMemory() + " bytes");
                    responseContent += "memory: " + max + "\n";

                    // Reports the PrinterController.remoteImageProccessing flag as "remote" when
                    // true and "local" when false.
                    String imageProccessing = (PrinterController.remoteImageProccessing ? "remote" : "local");

                    responseContent += "image processing: " + imageProccessing + "\n";

                    responseContent += "</pre>";

                } catch (Exception e) {
                }

                // The body is wrapped by htmlFrame and encoded as UTF-8; Content-Length comes from
                // the buffer's byte count, since a character such as "é" is one char but two
                // bytes.
                ChannelBuffer buf = copiedBuffer(htmlFrame(responseContent), CharsetUtil.UTF_8);
                res.setHeader(HttpHeaders.Names.CONTENT_TYPE, "text/html; charset=UTF-8");
                setContentLength(res, buf.readableBytes());
                res.setContent(buf);

                // sendHttpResponse closes the connection after the write when the request did not
                // ask for keep-alive.
                sendHttpResponse(ctx, req, res);

                return;
            } else if (req.getUri().startsWith(JSON_PATH)) {
                // Decodes the query parameters, e.g. "/json?callback=cb&data=%7B%22Ping%22%3A1%7D"
                // gives callback "cb" and data "{\"Ping\":1}".
                QueryStringDecoder queryStringDecoder = new QueryStringDecoder(req.getUri());
                Map<String, List<String>> params = queryStringDecoder.getParameters();

                String callback = "";
                String data = "";

                if (!params.isEmpty()) {
                    for (Entry<String, List<String>> p : params.entrySet()) {
                        String key = p.getKey();
                        List<String> vals = p.getValue();

                        // Each value overwrites the previous one, so when a parameter repeats, its
                        // last value is used.
                        for (String val : vals) {
                            if (key.equals("callback")) {
                                callback = val;
                            }

                            if (key.equals("data")) {
                                data = val;
                            }
                        }
                    }
                }

                // Both callback and data must be non-empty; a missing or empty one gets a 400
                // response.
                if (!callback.equals("") && !data.equals("")) {
                    JSONParser parser = new JSONParser();
                    JSONObject json;
                    try {
                        // The data must parse as a JSON object; a syntax error goes to the
                        // ParseException branch, which answers 400.
                        json = (JSONObject) parser.parse(data);
                        json = processData(json, ctx.getChannel());

                        // The body is the callback called with the JSON text as a single-quoted
                        // string, e.g. cb('{"success":true,...}'), sent with an application/json
                        // content type.
                        ChannelBuffer buf = copiedBuffer(callback + "('" + json.toJSONString() + "')", CharsetUtil.UTF_8);
                        HttpResponse res = new DefaultHttpResponse(HTTP_1_1, OK);
                        res.setHeader(HttpHeaders.Names.CONTENT_TYPE, "application/json");

                        setContentLength(res, buf.readableBytes());
                        res.setContent(buf);

                        sendHttpResponse(ctx, req, res);

                    } catch (ParseException pe) {
                        // Logs where parsing failed and the exception, then replies 400, which
                        // sendHttpResponse fills with the status text and follows with a close.
                        TimedLog.println("position: " + pe.getPosition());
                        TimedLog.println(pe);
                        HttpResponse res = new DefaultHttpResponse(HTTP_1_1, BAD_REQUEST);
                        sendHttpResponse(ctx, req, res);
                    }

                } else {
                    HttpResponse res = new DefaultHttpResponse(HTTP_1_1, BAD_REQUEST);
                    sendHttpResponse(ctx, req, res);
                }
                return;
            } else if (req.getUri().startsWith(WEBSOCKET_PATH)) {
                // The handshake location is built from the Host header, with no subprotocols
                // (null) and extensions disallowed (false).
                WebSocketServerHandshakerFactory wsFactory = new WebSocketServerHandshakerFactory(getWebSocketLocation(req), null, false);
                handshaker = wsFactory.newHandshaker(req);
                // newHandshaker returns null when the client's WebSocket version is not supported,
                // and the factory then sends the matching error response.
                if (handshaker == null) {
                    wsFactory.sendUnsupportedWebSocketVersionResponse(ctx.getChannel());
                } else {
                    handshaker.handshake(ctx.getChannel(), req);
                    // The channel is registered by its id only after a successful handshake call,
                    // which makes it visible to the status page, Info and Broadcast.
                    channelMap.put(ctx.getChannel().getId(), ctx.getChannel());
                }
                return;
            }
        } else if (req.getMethod() == POST) {
            // POST / returns a progress page and then starts the update.
            if (req.getUri().equals("/")) {

                HttpResponse res = new DefaultHttpResponse(HTTP_1_1, OK);

                String responseContent = "<h1><b>" + lang("app.name") + "</b> " + APP_VERSION + " " +
                        "<a href=\"javascript:window.location = window.location;\" " +
                        "class=\"reload button button-normal\">" + lang("webview.refresh") + "</a></h1>";

                // This element's text is replaced by the polling script below.
                responseContent += "<br><br><i id=\"update-status\">" + lang("update.searching") + "</i><br><br>";

                responseContent += "<script>";

                // Every 1000 ms the script POSTs /status and maps the reply: updating shows the
                // wait text, downloading overrides it, updating false without error shows success
                // and stops polling, and an error shows the failure with its message and stops; a
                // 404 shows "not supported" and stops, and every other state, including
                // intermediate ready states and failed requests, shows the restarting text.
                responseContent += "var interval = setInterval(function() {" +
                        "  var xhttp = new XMLHttpRequest();\n" +
                        "  xhttp.onreadystatechange = function() {" +
                        "    if (this.readyState == 4 && this.status == 200) {" +
                        "      var json = JSON.parse(this.responseText);" +
                        "      var text;" +
                        " " +
                        "      if (json.updating) { text = '" + lang("update.pleasewait") + "'; }" +
                        "      if (json.downloading) { text = '" + lang("update.downloading") + "'; }" +
                        "      if (json.updating === false && !json.error) { text = '" + lang("update.successed.title") + "'; clearInterval(interval); }" +
                        " else if (json.error) { text = '" + lang("update.failed.title") + ": ' + json.error; clearInterval(interval); }" +
                        "      document.getElementById(\"update-status\").innerHTML = text;" +
                        "    } else if (this.readyState == 4 && this.status == 404) {" +
                        "      document.getElementById(\"update-status\").innerHTML = \"" + lang("update.status.notsupported") + "\";" +
                        " clearInterval(interval);" +
                        "    } else {" +
                        "      document.getElementById(\"update-status\").innerHTML = \"" + lang("update.restarting") + "\";" +
                        "    }" +
                        "  };" +
                        "  xhttp.open(\"POST\", \"/status\", true);" +
                        "  xhttp.send();" +
                        "}, 1000)";

                responseContent += "</script>";

                ChannelBuffer buf = copiedBuffer(htmlFrame(responseContent), CharsetUtil.UTF_8);
                res.setHeader(HttpHeaders.Names.CONTENT_TYPE, "text/html; charset=UTF-8");
                setContentLength(res, buf.readableBytes());
                res.setContent(buf);

                sendHttpResponse(ctx, req, res);

                // The update starts only after the progress page's write has been queued, so the
                // page goes out first.
                Server.processUpdate();

                return;
            } else if (req.getUri().equals("/status")) {

                // Reports the Server.updating, Server.downloading and Server.updateError fields
                // that the polling script on the POST / page reads.
                HttpResponse res = new DefaultHttpResponse(HTTP_1_1, OK);

                JSONObject json = new JSONObject();

                json.put("updating", Server.updating);
                json.put("downloading", Server.downloading);
                json.put("error", Server.updateError);

                ChannelBuffer buf = copiedBuffer(json.toString(), CharsetUtil.UTF_8);
                res.setHeader(HttpHeaders.Names.CONTENT_TYPE, "text/json; charset=UTF-8");
                setContentLength(res, buf.readableBytes());
                res.setContent(buf);

                sendHttpResponse(ctx, req, res);

                return;
            }
        }

        // Fallback for any method or path not answered above; sendHttpResponse adds the status
        // text as body and closes the connection.
        HttpResponse res = new DefaultHttpResponse(HttpVersion.HTTP_1_1, NOT_FOUND);
        sendHttpResponse(ctx, req, res);
    }

    /**
     * Message received
     *
     * @param ctx Context
     * @param e   Message event
     * @throws Exception
     */
    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // Netty delivers decoded messages here; anything that is neither an HTTP request nor a
        // WebSocket frame is ignored.
        Object msg = e.getMessage();
        if (msg instanceof HttpRequest) {
            handleHttpRequest(ctx, (HttpRequest) msg);
        } else if (msg instanceof WebSocketFrame) {
            handleWebSocketFrame(ctx, (WebSocketFrame) msg);
        }
    }

    /**
     * Handle webocket frame
     *
     * @param ctx   Context
     * @param frame Web socket frame
     */
    private void handleWebSocketFrame(ChannelHandlerContext ctx, WebSocketFrame frame) {

        // The handshaker replies to the close frame and closes the channel; the channel's
        // channelMap entry stays until processData prunes it.
        if (frame instanceof CloseWebSocketFrame) {
            handshaker.close(ctx.getChannel(), (CloseWebSocketFrame) frame);
            return;
        } else if (frame instanceof PingWebSocketFrame) {
            // A ping is answered with a pong that carries the same payload.
            ctx.getChannel().write(new PongWebSocketFrame(frame.getBinaryData()));
            return;
        } else if (frame instanceof TextWebSocketFrame || frame instanceof ContinuationWebSocketFrame) {

            // Starts from any text already buffered for this channel by earlier non-final
            // fragments.
            String json = "";
            if (channelFragments.containsKey(ctx.getChannel().getId())) {
                json = (String) channelFragments.get(ctx.getChannel().getId());
            }

            String frameText = "";
            if (frame instanceof TextWebSocketFrame) {
                frameText = ((TextWebSocketFrame) frame).getText();
            } else if (frame instanceof ContinuationWebSocketFrame) {
                frameText = ((ContinuationWebSocketFrame) frame).getText();
            }

            // Fragments are joined in arrival order, e.g. a non-final text frame "{\"Pi" followed
            // by a final continuation "ng\":1}" yields {"Ping":1}; the buffer entry is removed
            // before parsing, so a parse failure leaves no stale text behind.
            if (frame.isFinalFragment()) {

                json += frameText;

                channelFragments.remove(ctx.getChannel().getId());

                // Logs the channel id, the full message length and at most the first 100
                // characters; Math.min keeps substring in range for shorter messages.
                TimedLog.println(
                        String.format(
                                "CHANNEL FINAL    %s, length: %s --- %s",
                                ctx.getChannel().getId(),
                                json.length(),
                                json.substring(0, Math.min(json.length(), 100))
                        )
                );

                JSONParser parser = new JSONParser();

                try {
                    JSONObject jsonObj = (JSONObject) parser.parse(json);

                    // The processed result goes back as one text frame on the same channel that
                    // sent the command.
                    jsonObj = processData(jsonObj, ctx.getChannel());
                    json = jsonObj.toJSONString();

                    TimedLog.println(
                            String.format(
                                    "CHANNEL WRITE    %s, length: %s --- %s",
                                    ctx.getChannel().getId(),
                                    json.length(),
                                    json.substring(0, Math.min(json.length(), 100))
                            )
                    );

                    ctx.getChannel().write(new TextWebSocketFrame(json));

                } catch (ParseException pe) {
                    // Invalid JSON is only logged; the client receives no reply for that message.
                    TimedLog.println("position: " + pe.getPosition());
                    TimedLog.println(pe);
                }

            } else {

                // A non-final fragment is appended and stored, and nothing is sent back until the
                // final fragment arrives.
                json += frameText;
                channelFragments.put(ctx.getChannel().getId(), json);

                // Unlike the final log, this one reports the length and preview of the current
                // fragment only.
                TimedLog.println(
                        String.format(
                                "CHANNEL CONTINUE %s, length: %s --- %s",
                                ctx.getChannel().getId(),
                                frameText.length(),
                                frameText.substring(0, Math.min(frameText.length(), 100))
                        )
                );

            }
        } else {
            try {
                // Other frame types, such as binary frames, are only logged; the exception is
                // created and caught at once just to log its message.
                throw new UnsupportedOperationException(String.format("%s frame types not supported", frame.getClass()
                        .getName()));
            } catch (UnsupportedOperationException ue) {
                TimedLog.println(ue);
            }
        }
    }

    /**
     * Send HTTP response
     *
     * @param ctx Context
     * @param req HTTP request
     * @param res HTTP response
     */
    private void sendHttpResponse(ChannelHandlerContext ctx, HttpRequest req, HttpResponse res) {
        // Generate an error page if response getStatus code is not OK (200).
        if (res.getStatus().getCode() != 200) {
            // Any non-200 response gets its status text as body, e.g. "404 Not Found", with
            // Content-Length set to that text's byte count.
            res.setContent(copiedBuffer(res.getStatus().toString(), CharsetUtil.UTF_8));
            setContentLength(res, res.getContent().readableBytes());
        }

        // Send the response and close the connection if necessary.
        ChannelFuture f = ctx.getChannel().write(res);
        // The connection stays open only for a 200 answer to a keep-alive request; otherwise it is
        // closed once the write completes.
        if (!isKeepAlive(req) || res.getStatus().getCode() != 200) {
            f.addListener(ChannelFutureListener.CLOSE);
        }
    }

    /**
     * Wraps a body fragment in a complete HTML5 page with UTF-8 meta tag, title, viewport and an
     * embedded stylesheet that defines the button, outdatedVersion and reload classes used by the
     * pages above.
     */
    private String htmlFrame(String str) {
        String css = "<style>\n" +
                "\t    body {" +
                "           background: #f3efeb;" +
                "           font-family: \"Arial\", \"Helvetica\", sans-serif;" +
                "           max-width: 800px;\n" +
                "           margin: 10px auto;" +
                "           padding: 10px;" +
                "       }" +
                "       .button {" +
                "           position: relative;\n" +
                "           display: inline-block;\n" +
                "           vertical-align: top;\n" +
                "           height: 36px;\n" +
                "           line-height: 35px;\n" +
                "           padding: 0 20px;\n" +
                "           font-size: 13px;\n" +
                "           color: white;\n" +
                "           text-align: center;\n" +
                "           text-decoration: none;\n" +
                "           cursor: pointer;" +
                "\t\t\tborder: none;" +
                "\t    }" +
                "       .button-highlight {" +
                "           background: #5ca934;\n" +
                "\t    }" +
                "\t    .button-normal {" +
                "\t\t\tbackground: #a7a7a7;\n" +
                "\t    }" +
                "       .button:hover {" +
                "           opacity: 0.7;" +
                "       }" +
                "       .outdatedVersion {" +
                "           color: #ee0000;" +
                "           line-height: 36px;" +
                "           font-weight: bold;" +
                "\t\t\tmargin-left: 0.5em;" +
                "       }" +
                "       .reload {" +
                "\t\t    float: right;" +
                "       }" +
                "\t    h1 {" +
                "           font-size: 1.2em;" +
                "           font-weight: normal;" +
                "       }" +
                "       h2 {" +
                "           padding-bottom: 0;\n" +
                "           font-size: 1em;\n" +
                "           margin-bottom: 0;\n" +
                "           margin-top: 20px;" +
                "           line-height: 1em;" +
                "       }" +
                "\t\tpre {" +
                "           overflow: auto;\n" +
                "           padding: 10px;\n" +
                "           background: white;\n" +
                "           border: 1px solid #999;" +
                "           margin: 10px 0px;" +
                "       }" +
                "    </style>";

        // The title is the localized app name with the version, and str is inserted into the body
        // as given.
        return "<!doctype html>\n" +
                "<html>\n" +
                "<head>\n" +
                "    <meta charset=\"utf-8\">\n" +
                "    <title>" + lang("app.name") + " " + APP_VERSION + "</title>\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n" +
                "\t " + css + "\n" +
                "</head>\n" +
                "<body>\n" +
                str +
                "</body>\n" +
                "</html>";
    }

    /**
     * Get web socket location
     *
     * @param req HTTP request
     * @return String
     */
    private String getWebSocketLocation(HttpRequest req) {
        return "ws://" + req.getHeader(HttpHeaders.Names.HOST) + WEBSOCKET_PATH;
    }

    /**
     * Exception handler
     *
     * @param ctx Context
     * @param e   Exception event
     * @throws Exception
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        // Any exception on a channel prints its stack trace and closes that channel; its
        // channelMap entry is removed the next time processData prunes closed channels.
        e.getCause().printStackTrace();
        e.getChannel().close();
    }


    /**
     * Runs one JSON command for both /json and WebSocket callers and returns the result object. A
     * request_guid already in responseCache returns the stored result without running anything or
     * pruning. Otherwise the if-else chain checks the keys in a fixed order and runs only the
     * first one present, so an object holding both Printer and Card runs only Printer. Then common
     * fields are added, the result is cached under its request_guid, and dead channels and old
     * cache entries are removed.
     */
    public static JSONObject processData(JSONObject jsonObj, Channel channel) {
        // Starts false, so an object with none of the known keys returns only the common fields
        // with success false.
        Boolean successed = false;
        JSONObject result = new JSONObject();

        // The cached result already holds success, request_id and request_guid from the first run,
        // so a repeated command returns the same answer.
        if (jsonObj.containsKey("request_guid") && responseCache.containsKey(jsonObj.get("request_guid").toString())) {
            JSONObject cachedResponse = (JSONObject) ((JSONObject) responseCache.get(jsonObj.get("request_guid").toString())).get("response");

            TimedLog.println("Response get from cache " + jsonObj.get("request_guid").toString());

            return cachedResponse;
        }

        // An exception from any branch, including a failed cast of a sub-object, ends in the catch
        // below, which records its message as error and sets success false.
        try {

            if ((jsonObj.containsKey("Printer"))) {

                // Success is a null code or a code of 5 or more, e.g. 3 gives false and 7 gives
                // true; any non-null code is also returned as error.
                Integer error = PrinterController.print((JSONObject) jsonObj.get("Printer"), channel, jsonObj.containsKey("request_guid") ? jsonObj.get("request_guid").toString() : null);
                successed = (error == null || error >= 5);
                if (error != null) {
                    result.put("error", error);
                }

            } else if ((jsonObj.containsKey("Card"))) {

                JSONObject json = (JSONObject) jsonObj.get("Card");
                // request_id and request_guid are copied into the Card sub-object before the call,
                // so OpiController.request receives them inside its argument.
                json.put("request_id", jsonObj.get("request_id"));
                json.put("request_guid", jsonObj.get("request_guid"));

                JSONObject obj = OpiController.request(json, channel, jsonObj.containsKey("request_guid") ? jsonObj.get("request_guid").toString() : null);

                // Success only when the controller returns an object; the Card field is set even
                // when that object is null.
                if (obj != null) {
                    successed = true;
                }

                result.put("Card", obj);

            } else if ((jsonObj.containsKey("CardInput"))) {

                JSONObject json = (JSONObject) jsonObj.get("CardInput");

                // Both RequestID and input must be present; the input is stored under the
                // RequestID string in OpiServer.responseInputs, with a null input stored as "".
                if (json.containsKey("RequestID") && json.containsKey("input")) {

                    OpiServer.responseInputs.put(json.get("RequestID").toString(), (json.get("input") != null) ? json.get("input").toString() : "");
                    successed = true;
                }

            } else if ((jsonObj.containsKey("Pager"))) {

                Integer pager = PagerController.request((JSONObject) jsonObj.get("Pager"), channel, jsonObj.containsKey("request_guid") ? jsonObj.get("request_guid").toString() : null);

                // Here success means a null return; any Integer from PagerController.request
                // counts as failure.
                successed = (pager == null);

            } else if ((jsonObj.containsKey("Dispenser"))) {

                // Same pattern as Card: success when the controller returns an object, and the
                // returned value is placed under "Dispenser" either way.
                JSONObject json = DispenserController.request((JSONObject) jsonObj.get("Dispenser"), channel, jsonObj.containsKey("request_guid") ? jsonObj.get("request_guid").toString() : null);

                if (json != null) {
                    successed = true;
                }

                result.put("Dispenser", json);
            } else if ((jsonObj.containsKey("Ping"))) {

                // Ping runs nothing; it returns the common fields with success true.
                successed = true;
            } else if ((jsonObj.containsKey("Broadcast"))) {

                // The Broadcast sub-object is what receivers get; when the command also has a
                // Return key, the sender's channel id is added as "Return", and a later broadcast
                // can name that id in Receivers.
                JSONObject json = (JSONObject) jsonObj.get("Broadcast");

                if (jsonObj.containsKey("Return")) {
                    json.put("Return", channel.getId().toString());
                }

                Iterator it = channelMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry c = (Map.Entry) it.next();

                    Channel ch = (Channel) c.getValue();

                    // Logs every registered channel's address, and the receiver list when present,
                    // on each loop pass.
                    TimedLog.println(ch.getRemoteAddress().toString().replace("/", ""));

                    if (jsonObj.containsKey("Receivers")) {
                        TimedLog.println(((JSONObject) jsonObj.get("Receivers")).toJSONString());
                    }

                    String[] adress = ch.getRemoteAddress().toString().replace("/", "").split(":");
                    String ip = adress[0];

                    // Send to every other open channel, limited to the listed receivers (by IP or channel id) if given
                    if ((!jsonObj.containsKey("Receivers")
                            || ((JSONObject) jsonObj.get("Receivers")).containsKey(ip)
                            || ((JSONObject) jsonObj.get("Receivers")).containsKey(ch.getId().toString())
                    )
                            && !channel.getId().equals(ch.getId())
                            && ch.isOpen()
                            && ch.isConnected()) {

                        TimedLog.println("Sending broadcast to channel " + ch.getId() + " from channel " + channel.getId());
                        // Receivers get the payload as a text frame; the sender itself gets only
                        // the ordinary result returned below.
                        ch.write(new TextWebSocketFrame(json.toJSONString()));
                    }
                }
                // Success is true whatever the number of receivers reached, including none.
                successed = true;
            } else if ((jsonObj.containsKey("Info"))) {

                // Info repeats the status page's system fields as JSON, plus name, version,
                // disableUpdate and the image processing flag.
                JSONObject server = new JSONObject();

                server.put("name", APP_NAME);
                server.put("version", APP_VERSION);
                server.put("disableUpdate", disableUpdate);
                server.put("remoteImageProccessing", PrinterController.remoteImageProccessing);

                Properties properties = System.getProperties();
                if (isAndroid()) {
                    server.put("os.name", "Android");
                } else {
                    if (properties.get("os.name") != null) {
                        server.put("os.name", properties.get("os.name"));
                    }
                    if (properties.get("os.version") != null) {
                        server.put("os.version", properties.get("os.version"));
                    }
                    if (properties.get("os.arch") != null) {
                        server.put("os.arch", properties.get("os.arch"));
                    }
                }
                if (properties.get("http.agent") != null) {
                    server.put("http.agent", properties.get("http.agent"));
                }
                if (properties.get("java.runtime.name") != null) {
                    server.put("java.runtime.name", properties.get("java.runtime.name"));
                }
                if (properties.get("java.runtime.version") != null) {
                    server.put("java.runtime.version", properties.get("java.runtime.version"));
                }
                if (properties.get("user.name") != null) {
                    server.put("user.name", properties.get("user.name"));
                }
                if (properties.get("user.dir") != null) {
                    server.put("user.dir", properties.get("user.dir"));
                }
                if (properties.get("java.class.path") != null) {
                    server.put("java.class.path", properties.get("java.class.path"));
                }
                // A hostname lookup failure only leaves out the hostname field.
                try {
                    if (InetAddress.getLocalHost().getHostName() != null) {
                        server.put("hostname", InetAddress.getLocalHost().getHostName());
                    }
                } catch (Exception e) {
                }
                if (Server.class.getProtectionDomain() != null && Server.class.getProtectionDomain().getCodeSource() != null) {
                    server.put("location", Server.class.getProtectionDomain().getCodeSource().getLocation().getFile());
                }
                server.put("processors", Runtime.getRuntime().availableProcessors());

                String max = (Runtime.getRuntime().maxMemory() == Long.MAX_VALUE ? "no limit" : Runtime.getRuntime().maxMemory() + " bytes");
                server.put("memory", max);

                result.put("Server", server);

                JSONObject resClients = new JSONObject();

                Iterator it = channelMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry) it.next();

                    Channel channel2 = (Channel) pairs.getValue();

                    if (channel2.isOpen() && channel2.isConnected()) {

                        JSONObject json = new JSONObject();
                        String[] localAdress = channel2.getLocalAddress().toString().replace("/", "").split(":");
                        json.put("local", localAdress[0]);
                        json.put("local_port", localAdress[1]);

                        String[] adress = channel2.getRemoteAddress().toString().replace("/", "").split(":");
                        json.put("remote", adress[0]);
                        json.put("remote_port", adress[1]);

                        resClients.put(channel2.getId(), json);
                    }
                }
                result.put("Clients", resClients);

                successed = true;
            } else if ((jsonObj.containsKey("Update")) && !disableUpdate) {

                // Reached only while updates are enabled; with updates disabled, an Update command
                // goes on to the later keys and, if none match, ends with success false.
                Server.processUpdate();
                successed = true;
            } else if ((jsonObj.containsKey("Fiscalization"))) {

                JSONObject json = (JSONObject) jsonObj.get("Fiscalization");

                // The type selects the controller, whose returned object replaces result entirely;
                // a missing or unknown type gives an error, and success is simply the absence of
                // an "error" key.
                if (json.containsKey("type") && json.get("type").toString().equals("Germany")) {
                    result = FiscalizationGermanyController.execute(json);
                } else if (json.containsKey("type") && json.get("type").toString().equals("France")) {
                    result = FiscalizationFranceController.execute(json);
                } else {
                    result.put("error", "invalid fiscalization type");
                }

                successed = !result.containsKey("error");

            } else if ((jsonObj.containsKey("PnP"))) {

                // The PnP controller's object replaces result, and success is true unless the call
                // throws.
                result = PlugandplayController.execute((JSONObject) jsonObj.get("PnP"));
                successed = true;
            }

        } catch (Exception e) {
            // The exception message becomes the error value; an exception without a message leaves
            // error set to null.
            result.put("error", e.getMessage());

            TimedLog.println(e);
            successed = false;
        }

        // These fields are added to every result built here, including results replaced by a
        // controller.
        result.put("version", APP_VERSION);
        result.put("disableUpdate", disableUpdate);
        result.put("success", successed);

        if (jsonObj.containsKey("request_id")) {
            result.put("request_id", jsonObj.get("request_id"));
        }

        // The finished result is stored with the current time, so a later command with the same
        // guid gets this object back from the check at the top.
        if (jsonObj.containsKey("request_guid")) {
            result.put("request_guid", jsonObj.get("request_guid"));

            TimedLog.println("Response set to cache " + jsonObj.get("request_guid").toString());
            JSONObject profile = new JSONObject();
            profile.put("response", result);
            profile.put("time", System.currentTimeMillis());

            responseCache.put(jsonObj.get("request_guid").toString(), profile);
        }

        // Channels that are not both open and connected are collected first and removed from
        // channelMap in a second pass.
        HashMap selected = new HashMap();

        Iterator it = channelMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry c = (Map.Entry) it.next();

            Channel ch = (Channel) c.getValue();
            // Keys are the Integer channel ids that the /websocket branch put into the map.
            Integer channelKey = (Integer) c.getKey();

            if (!ch.isOpen() || !ch.isConnected()) {
                selected.put(channelKey, true);
            }
        }

        it = selected.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry c = (Map.Entry) it.next();

            Integer channelKey = (Integer) c.getKey();

            channelMap.remove(channelKey);
            TimedLog.println("Channel map remove " + channelKey);
        }

        selected = new HashMap();

        // Entries are in insertion order, so stop at the first one younger than an hour. The copy
        // is taken under the map's lock.
        it = new ArrayList(responseCache.entrySet()).iterator();
        while (it.hasNext()) {
            Map.Entry c = (Map.Entry) it.next();

            JSONObject value = (JSONObject) c.getValue();
            String key = (String) c.getKey();

            // 3600000 ms is 60 × 60 × 1000, one hour; an entry stored at time t is selected once
            // the current time passes t + 3600000, e.g. at t + 3600001.
            if (Long.parseLong(value.get("time").toString()) < System.currentTimeMillis() - 3600000) {
                selected.put(key, true);
            }

            if (Long.parseLong(value.get("time").toString()) >= System.currentTimeMillis() - 3600000)
                break;
        }

        it = selected.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry c = (Map.Entry) it.next();

            String key = (String) c.getKey();

            // Selected guids are removed one at a time, so a command with such a guid is run again
            // rather than answered from the cache.
            responseCache.remove(key);
            TimedLog.println("Response cache remove " + key);
        }

        // Returns the same result object that was stored in responseCache when a request_guid was
        // given.
        return result;
    }
}
