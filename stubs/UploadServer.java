/*
 * Stand-in for the results site's upload page (http://www.phonebench.example/jbupload2.jsp).
 * It is not part of the MIDlet. It answers UploadTask's GET: it reads the X_JB_* headers,
 * keeps each result whose login and password are given (in memory) and answers what it stored.
 * Any non-empty login and password pass: the site's accounts are not rebuilt here.
 *
 * Run: java stubs/UploadServer.java PORT
 * and start MicroEmulator with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UploadServer {

    public static void main(String[] args) throws Exception {
        List<Map<String, String>> stored = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/jbupload2.jsp", exchange -> {
            Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            Headers headers = exchange.getRequestHeaders();
            for (String name : headers.keySet()) {
                if (name.toUpperCase().startsWith("X_JB_")) {
                    result.put(name, headers.getFirst(name).trim());
                }
            }
            String answer;
            if (result.getOrDefault("X_JB_LOGIN", "").isEmpty() || result.getOrDefault("X_JB_PASSWORD", "").isEmpty()) {
                answer = "Login and password are required: nothing was stored.\n";
            } else {
                synchronized (stored) {
                    stored.add(result);
                    answer = "Stored: " + result.get("X_JB_DEVICE") + ", TorneLio " + result.get("X_JB_JBENCHMARK")
                            + "\nResults held: " + stored.size() + "\n";
                }
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Upload stand-in listening on 127.0.0.1:" + args[0]);
    }
}
