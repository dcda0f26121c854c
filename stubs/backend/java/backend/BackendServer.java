// Backend replacement for the app's server (and the maps directions / OAuth token endpoints): the HTTP frame on 127.0.0.1 (routing, form and multipart parsing, generated PNGs, test accessors).
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * One server per JVM: {@link #start()} starts it on a free port of 127.0.0.1 (or returns the running one) and points
 * the app's "zalrevik.server" setting at it, so every server URL of the app arrives here with its literal's path.
 * Requests are routed on the endpoint name (the last path segment, "getPriority/{priority}", "directions/json",
 * "oauth/token", "img/{name}"), so path prefixes don't matter.
 */
public final class BackendServer {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static BackendServer running;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final BackendStore store;
    private final Map<String, HttpReply> answers = new ConcurrentHashMap<String, HttpReply>();
    private HttpServer server;
    private String baseUrl;

    private BackendServer() {
        store = new BackendStore(this);
    }

    /** Starts the server once per JVM and sets the system property "zalrevik.server" to its base URL. */
    public static synchronized BackendServer start() {
        if (running == null) {
            final BackendServer created = new BackendServer();
            // Created on a daemon thread, so the server's own threads are daemons too and never keep the JVM alive.
            final IOException[] failure = new IOException[1];
            Thread starter = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        created.open();
                    } catch (IOException e) {
                        failure[0] = e;
                    }
                }
            }, "backend-start");
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (failure[0] != null || created.server == null) {
                throw new IllegalStateException("backend replacement did not start", failure[0]);
            }
            running = created;
        }
        System.setProperty("zalrevik.server", running.baseUrl);
        return running;
    }

    private void open() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-http");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(pool);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        log("listening at " + baseUrl);
    }

    /** "http://127.0.0.1:&lt;port&gt;", the value the app's setting gets. */
    public String baseUrl() {
        return baseUrl;
    }

    /** The last code (OTP, or a temporary password) "texted" to this mobile number, e-mail or user id; null if none. */
    public String lastOtp(String mobileOrUserId) {
        return store.lastCode(mobileOrUserId);
    }

    /** Forgets every user, code, provider account, connection, booking, feedback and set answer; the data file is re-read. */
    public void reset() {
        answers.clear();
        store.reset();
    }

    /** Answers every call of the endpoint with this HTTP code and JSON body until reset() (an error, a failure, no cars). */
    public void answer(String endpoint, int code, String json) {
        answers.put(endpoint, new HttpReply(code, JsonParser.parseString(json)));
    }

    /** Overrides the data file's latest app version for "android_device" (to show the update dialog). */
    public void setLatestAppVersion(int versionCode, boolean forced) {
        store.setLatestAppVersion(versionCode, forced);
    }

    /** Withdraws the data file's offers until reset() (to show the app's "no offers" state). */
    public void withdrawOffers() {
        store.withdrawOffers();
    }

    /** The device id (push registration id) last sent for this user by login, registration or /setUserDevice/. */
    public String deviceIdOf(String userId) {
        return store.deviceIdOf(userId);
    }

    /** Ends a booking's ride now (as if its drop-off time had passed): the booking becomes "completed". */
    public void completeRide(String bookingId) {
        store.completeRide(bookingId);
    }

    static void log(String line) {
        System.out.println("[backend] " + line);
    }

    /** An uploaded file part. */
    static final class Upload {
        final String filename;
        final byte[] bytes;

        Upload(String filename, byte[] bytes) {
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    /** A reply with an HTTP status other than 200. */
    static final class HttpReply {
        final int code;
        final Object body;

        HttpReply(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        int code = 200;
        byte[] reply;
        String type = "application/json; charset=utf-8";
        String path = exchange.getRequestURI().getRawPath();
        try {
            Map<String, String> params = new LinkedHashMap<String, String>();
            Map<String, Upload> files = new LinkedHashMap<String, Upload>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
                parseMultipart(body, contentType, params, files);
            } else if (body.length > 0) {
                parseForm(new String(body, UTF8), params);
            }

            List<String> segments = new ArrayList<String>();
            for (String s : path.split("/")) {
                if (s.length() > 0) segments.add(URLDecoder.decode(s, "UTF-8"));
            }
            String last = segments.isEmpty() ? "" : segments.get(segments.size() - 1);
            String before = segments.size() < 2 ? "" : segments.get(segments.size() - 2);

            if (before.equals("img")) {
                byte[] image = store.image(last);
                if (image == null && last.endsWith(".png")) {
                    image = png(last, intParam(params.get("w"), 240), intParam(params.get("h"), 120));
                }
                if (image == null) {
                    code = 404;
                    reply = new byte[0];
                } else {
                    reply = image;
                    type = image.length > 1 && (image[0] & 0xff) == 0xff ? "image/jpeg" : "image/png";
                }
            } else {
                String endpoint = last;
                String pathParam = null;
                if (before.equals("getPriority")) {
                    endpoint = before;
                    pathParam = last;
                } else if (before.equals("directions") || before.equals("oauth")) {
                    endpoint = before + "/" + last;
                }
                Object answer = answers.containsKey(endpoint) ? answers.get(endpoint) : store.call(endpoint, pathParam, params, files);
                if (answer instanceof HttpReply) {
                    code = ((HttpReply) answer).code;
                    answer = ((HttpReply) answer).body;
                }
                reply = gson.toJson(answer).getBytes(UTF8);
                log(exchange.getRequestMethod() + " " + path + " " + params.keySet() + " -> " + code + " "
                        + (reply.length > 300 ? new String(reply, 0, 300, UTF8) + "..." : new String(reply, UTF8)));
            }
        } catch (Exception e) {
            code = 500;
            Map<String, Object> failure = new LinkedHashMap<String, Object>();
            failure.put("status", "failure");
            failure.put("message", "Server error: " + e);
            reply = gson.toJson(failure).getBytes(UTF8);
            log(exchange.getRequestMethod() + " " + path + " -> 500 " + e);
            e.printStackTrace();
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private static int intParam(String value, int fallback) {
        try {
            return Math.max(1, Math.min(1024, Integer.parseInt(value)));
        } catch (Exception e) {
            return fallback;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String encoded, Map<String, String> params) throws UnsupportedEncodingException {
        if (encoded == null || encoded.length() == 0) return;
        for (String pair : encoded.split("&")) {
            if (pair.length() == 0) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(name, value);
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    /** multipart/form-data (Apache httpmime BROWSER_COMPATIBLE or Retrofit): text parts into params, file parts into files. */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> params, Map<String, Upload> files) {
        Matcher b = BOUNDARY.matcher(contentType);
        if (!b.find()) return;
        String delimiter = "--" + b.group(1);
        String text = new String(body, LATIN1);
        int pos = text.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (text.startsWith("--", start)) break;
            start = text.indexOf("\r\n", start);
            if (start < 0) break;
            start += 2;
            int next = text.indexOf("\r\n" + delimiter, start);
            if (next < 0) break;
            String part = text.substring(start, next);
            int headerEnd = part.indexOf("\r\n\r\n");
            String headers = headerEnd < 0 ? part : part.substring(0, headerEnd);
            byte[] content = (headerEnd < 0 ? "" : part.substring(headerEnd + 4)).getBytes(LATIN1);
            String disposition = "";
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) disposition = line.substring(20);
            }
            Matcher name = NAME.matcher(disposition);
            Matcher filename = FILENAME.matcher(disposition);
            if (name.find()) {
                if (filename.find()) {
                    if (content.length > 0) files.put(name.group(1), new Upload(filename.group(1), content));
                } else {
                    params.put(name.group(1), new String(content, UTF8));
                }
            }
            pos = next + 2;
        }
    }

    /** A small PNG made in memory: a colour taken from the name, with a lighter band across the middle. */
    static byte[] png(String name, int width, int height) throws IOException {
        int hash = name.hashCode();
        int r = 64 + ((hash >> 16) & 0x7f), g = 64 + ((hash >> 8) & 0x7f), bl = 64 + (hash & 0x7f);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(raw);
        for (int y = 0; y < height; y++) {
            deflater.write(0);
            boolean band = y >= height * 2 / 5 && y < height * 3 / 5;
            for (int x = 0; x < width; x++) {
                deflater.write(band ? (r + 255) / 2 : r);
                deflater.write(band ? (g + 255) / 2 : g);
                deflater.write(band ? (bl + 255) / 2 : bl);
            }
        }
        deflater.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, width);
        writeInt(header, height);
        header.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] typeBytes = type.getBytes(LATIN1);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
