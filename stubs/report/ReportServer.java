/*
 * Stand-in for the error-report server that CrashReporter posts to (the real one can't be had).
 * A small HTTP server on 127.0.0.1 that receives each form POST, records its fields (kept in
 * memory and, when run on its own, printed one report per line) and answers 200.
 *
 * Run on its own:  java stubs/report/ReportServer.java [port]   (default port 8765)
 * and point the app's report address at it with -Dreport.url=http://127.0.0.1:8765/error
 * (see README). The tests start it in-process on a free port.
 */
package report;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ReportServer {

    private final HttpServer server;
    private final BlockingQueue<Map<String, String>> reports = new LinkedBlockingQueue<>();

    public ReportServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            int status = 405;
            if ("POST".equals(exchange.getRequestMethod())) {
                String body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                Map<String, String> fields = new LinkedHashMap<>();
                for (String pair : body.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String name = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                            URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
                reports.add(fields);
                status = 200;
            }
            byte[] answer = (status == 200 ? "ok" : "POST only").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** The address to put in report.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/error";
    }

    /** The next recorded report's fields, or null if none arrives within the wait. */
    public Map<String, String> next(long millis) throws InterruptedException {
        return reports.poll(millis, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ReportServer reportServer = new ReportServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Recording reports posted to " + reportServer.url());
        while (true)
            System.out.println(reportServer.next(Long.MAX_VALUE));
    }
}
