/*
 * Stand-in for the ad server, a host that can't be had here: a small HTTP server on this machine,
 * started in-process at the address of the app's ad_server setting. It answers the splash-ad
 * request with an ad built from the posted form, serves the ad's page, a file to download and the
 * GDT click link, and records every request, reports included, so that a caller can see what
 * arrived.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubAdServer {
    /** One request as it arrived. */
    public static class Request {
        public final String method;
        public final String uri;
        public final String userAgent;
        public final Map<String, String> form;

        Request(String method, String uri, String userAgent, Map<String, String> form) {
            this.method = method;
            this.uri = uri;
            this.userAgent = userAgent;
            this.form = form;
        }
    }

    private static final String[] REPORTS = {"s_rpt", "d_rpt", "c_rpt", "i_rpt", "a_rpt", "dc_rpt"};
    private final HttpServer mServer;
    private final String mBase;
    private final List<Request> mRequests = Collections.synchronizedList(new ArrayList<Request>());
    private final AtomicInteger mClickIds = new AtomicInteger();

    /**
     * Listens at the host and port of base, an address such as http://127.0.0.1:18080/.
     */
    public StubAdServer(String base) throws IOException {
        URI uri = URI.create(base);
        mBase = base;
        mServer = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public List<Request> requests() {
        synchronized (mRequests) {
            return new ArrayList<Request>(mRequests);
        }
    }

    /** The paths and queries of the requests so far, in order of arrival. */
    public List<String> uris() {
        List<String> uris = new ArrayList<String>();
        for (Request r : requests()) {
            uris.add(r.uri);
        }
        return uris;
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> form = parseForm(readBody(exchange.getRequestBody()));
        mRequests.add(new Request(exchange.getRequestMethod(), uri.toString(),
                exchange.getRequestHeaders().getFirst("User-Agent"), form));
        String pos = parseForm(uri.getRawQuery()).get("pos");
        String path = uri.getPath();
        try {
            if (path.equals("/dragonfly") && !form.isEmpty()) {
                send(exchange, 200, "application/json", dragonfly(form).toString());
            } else if (path.equals("/page")) {
                send(exchange, 200, "text/html", "<html><body><a href=\"" + mBase + "link?pos=" + pos
                        + "\">ad " + pos + "</a></body></html>");
            } else if (path.equals("/link")) {
                exchange.getResponseHeaders().set("Location", mBase + "landing?pos=" + pos);
                send(exchange, 302, "text/plain", "");
            } else if (path.equals("/landing")) {
                send(exchange, 200, "text/html", "<html><body>landing " + pos + "</body></html>");
            } else if (path.equals("/file.apk")) {
                send(exchange, 200, "application/vnd.android.package-archive", "apk " + pos);
            } else if (path.equals("/gdt")) {
                send(exchange, 200, "application/json", gdt(pos).toString());
            } else if (path.startsWith("/report/")) {
                send(exchange, 200, "text/plain", "ok");
            } else {
                send(exchange, path.equals("/dragonfly") ? 400 : 404, "text/plain", "bad request");
            }
        } catch (JSONException | NumberFormatException e) {
            send(exchange, 400, "text/plain", e.toString());
        }
    }

    /**
     * The splash ad for the posted form: ad_type 0 to 4 is also the ad's hrefType; any other type
     * has no ad. The page, links and reports carry ad_pos.
     */
    private JSONObject dragonfly(Map<String, String> form) throws JSONException {
        int type = Integer.parseInt(form.get("ad_type"));
        String pos = form.get("ad_pos");
        JSONObject cnf = new JSONObject();
        if (type >= 0 && type <= 4) {
            String[] hrefs = {"", "link", "file.apk", "gdt", "link"};
            JSONObject ad = new JSONObject()
                    .put("adtype", "" + type)
                    .put("url", mBase + "page?pos=" + pos)
                    .put("s_dur", 5000)
                    .put("hrefType", type)
                    .put("href", type == 0 ? "" : mBase + hrefs[type] + "?pos=" + pos)
                    .put("dplnk", type == 4 ? "adstub://open?pos=" + pos : "");
            for (String report : REPORTS) {
                ad.put(report, new JSONArray().put(mBase + "report/" + report + "?pos=" + pos));
            }
            cnf.put("dgfly", ad);
        }
        return new JSONObject().put("cnf", cnf);
    }

    /** The GDT click answer: a new click id each time, or ret 1 when no ad position is named. */
    private JSONObject gdt(String pos) throws JSONException {
        if (pos == null) {
            return new JSONObject().put("ret", 1);
        }
        JSONObject data = new JSONObject()
                .put("clickid", "click" + mClickIds.incrementAndGet())
                .put("dstlink", mBase + "file.apk?pos=" + pos);
        return new JSONObject().put("ret", 0).put("data", data);
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> form = new TreeMap<String, String>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
