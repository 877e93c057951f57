/*
 * Runs a loopback HTTP server in-process. handle appends each object of a POSTed JSON array to one
 * shared array, and getLocations copies that array; both hold the instance lock. A body that is
 * not an array of objects gets 400 with the parse message. Any method other than POST returns the
 * stored array.
 */
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server, which sync posts to. It listens on a loopback port that it is given,
 * keeps the locations posted to it as a JSON array, and answers from what it took:
 * POST / takes locations and answers {"received": n, "total": m}; GET / answers every location kept.
 * By hand: mvn -q compile exec:java -Dexec.mainClass=syncserver.SyncServer -Dexec.args=8080 -Dexec.classpathScope=compile
 */
public class SyncServer {
    private final HttpServer server;
    private final JSONArray locations = new JSONArray();

    private SyncServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on the loopback port; 0 takes a free one. */
    public static SyncServer start(int port) throws IOException {
        return new SyncServer(port);
    }

    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    /** @return a copy of the locations taken so far. */
    public synchronized JSONArray getLocations() throws JSONException {
        return new JSONArray(locations.toString());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        synchronized (this) {
            if ("POST".equals(exchange.getRequestMethod())) {
                try (InputStream in = exchange.getRequestBody()) {
                    JSONArray posted = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    for (int i = 0; i < posted.length(); i++) {
                        locations.put(posted.getJSONObject(i));
                    }
                    answer = new JSONObject().put("received", posted.length()).put("total", locations.length()).toString();
                } catch (JSONException e) {
                    status = 400;
                    answer = "{\"error\": " + JSONObject.quote(e.getMessage()) + "}";
                }
            } else {
                answer = locations.toString();
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        SyncServer server = start(Integer.parseInt(args[0]));
        System.out.println("Sync server listening on " + server.getUrl());
    }
}
