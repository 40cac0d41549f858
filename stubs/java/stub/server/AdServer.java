/** Stand-in for the SDK's ad service (the real one is not rebuilt): a loopback HTTP server that answers the endpoints of the server protocol from one JSON data file (re-read on every request) plus plain rules, and keeps what the SDK posts for GET /received. */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in ad server: {@link #start(int, File)} binds 127.0.0.1, {@link #stop()} ends it.
 * Run {@link #main(String[])} as {@code AdServer [port] [dataFile]} to keep one running.
 */
public class AdServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";

    private final File mDataFile;
    private final List<JSONObject> mReceived = Collections.synchronizedList(new ArrayList<JSONObject>());
    private HttpServer mServer;
    private ExecutorService mExecutor;

    private AdServer(File dataFile) {
        mDataFile = dataFile.getAbsoluteFile();
    }

    /** Binds 127.0.0.1 on the port (0 = any free port), starts and returns the server. */
    public static AdServer start(int port, File dataFile) throws IOException {
        final AdServer server = new AdServer(dataFile);
        server.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                server.handle(exchange);
            }
        });
        server.mExecutor = Executors.newFixedThreadPool(4);
        server.mServer.setExecutor(server.mExecutor);
        server.mServer.start();
        return server;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean post = "POST".equals(exchange.getRequestMethod());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/zone") || path.equals("/eu") || path.equals("/config") || path.equals("/abtest")
                    || path.equals("/received") || path.equals("/icon") || path.equals("/icon.png")) {
                if (post) {
                    send(exchange, 405, TEXT, "method not allowed");
                } else {
                    answerGet(exchange, path);
                }
            } else if (path.equals("/auction") || path.equals("/bid") || path.equals("/event")
                    || path.equals("/click") || path.equals("/privacy")) {
                if (!post) {
                    send(exchange, 405, TEXT, "method not allowed");
                } else {
                    answerPost(exchange, path, body);
                }
            } else {
                send(exchange, 404, TEXT, "not found");
            }
        } catch (JSONException e) {
            send(exchange, 400, TEXT, "bad JSON body: " + e.getMessage());
        } catch (IOException | RuntimeException e) {
            send(exchange, 500, TEXT, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void answerGet(HttpExchange exchange, String path) throws IOException, JSONException {
        if (path.equals("/received")) {
            JSONArray all;
            synchronized (mReceived) {
                all = new JSONArray(mReceived);
            }
            send(exchange, 200, JSON, all.toString());
            return;
        }
        if (path.equals("/icon.png")) {
            File png = new File(mDataFile.getParentFile(), "icon.png");
            if (!png.isFile()) {
                send(exchange, 404, TEXT, "not found");
                return;
            }
            send(exchange, 200, "image/png", Files.readAllBytes(png.toPath()));
            return;
        }
        JSONObject data = readData();
        JSONObject answer = new JSONObject();
        if (path.equals("/zone")) {
            answer.put("foreign", data.optBoolean("foreign"));
        } else if (path.equals("/eu")) {
            answer.put("eu", data.optBoolean("eu"));
        } else if (path.equals("/config")) {
            JSONObject config = data.optJSONObject("config");
            answer = config != null ? config : answer;
        } else if (path.equals("/abtest")) {
            JSONObject abtest = data.optJSONObject("abtest");
            JSONObject configs = abtest != null ? abtest.optJSONObject("configs") : null;
            answer.put("disable", abtest != null && abtest.optBoolean("disable"));
            answer.put("configs", configs != null ? configs : new JSONObject());
        } else {
            String host = exchange.getRequestHeaders().getFirst("Host");
            answer.put("image", (host != null ? "http://" + host : getUrl()) + "/icon.png");
            answer.put("link", data.optString("icon_link"));
        }
        send(exchange, 200, JSON, answer.toString());
    }

    private void answerPost(HttpExchange exchange, String path, String body) throws IOException, JSONException {
        if (path.equals("/auction")) {
            JSONArray entries = new JSONArray(body);
            double floor = readData().optDouble("bid_floor", 0);
            List<JSONObject> answered = new ArrayList<JSONObject>(); // ready, or a bid from the floor up
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                if (entry.optBoolean("ready") || entry.optDouble("price", Double.NEGATIVE_INFINITY) >= floor) {
                    answered.add(entry);
                }
            }
            Collections.sort(answered, new Comparator<JSONObject>() { // stable: ties keep their order
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return Double.compare(b.optDouble("price", 0), a.optDouble("price", 0));
                }
            });
            JSONArray keys = new JSONArray();
            for (JSONObject entry : answered) {
                keys.put(entry.optString("adapter_key"));
            }
            send(exchange, 200, JSON, keys.toString());
        } else if (path.equals("/bid")) {
            JSONArray bids = new JSONObject(body).optJSONArray("d");
            double best = Double.NEGATIVE_INFINITY;
            for (int i = 0; bids != null && i < bids.length(); i++) {
                best = Math.max(best, bids.getJSONObject(i).optDouble("f", Double.NEGATIVE_INFINITY));
            }
            send(exchange, 200, TEXT, best >= readData().optDouble("bid_floor", 0) ? "win" : "loss");
        } else {
            Object parsed = new JSONTokener(body).nextValue(); // lenient: a bare word parses as a string
            if (!(parsed instanceof JSONObject) && !(parsed instanceof JSONArray)) {
                throw new JSONException("not a JSON object or array");
            }
            JSONObject kept = new JSONObject();
            kept.put("path", path);
            kept.put("body", parsed);
            mReceived.add(kept);
            send(exchange, 200, TEXT, "ok");
        }
    }

    /** Reads the data file anew, so a test may rewrite it between requests. */
    private JSONObject readData() throws IOException {
        try {
            return new JSONObject(new String(Files.readAllBytes(mDataFile.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("bad data file " + mDataFile + ": " + e.getMessage());
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        send(exchange, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Args: [port] [dataFile], defaults 8765 and stubs/adserver.json. Prints the URL and keeps running. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/adserver.json");
        AdServer server = start(port, dataFile);
        System.out.println(server.getUrl());
    }
}
