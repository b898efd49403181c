// Stand-in for the ad network's servers (config, VAST ad server, media, scene files, endcard page,
// tracking pixels, analytics receiver), which are not to be had here: one small HTTP server on
// 127.0.0.1 that answers from what it is given and records every request it gets.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Logs each request in a synchronized list, of which Requests returns a copy, then answers by the
 * first path segment. The config points to this server's own ad, analytics and scene URLs, so a
 * client that starts at config/ followed by a listed app id is led through the rest. wrap/N
 * answers a Wrapper that points at wrap/N-1, and wrap/1 one that points at the InLine for the
 * placement; a third path segment sets followAdditionalWrappers to false, and loop points at
 * itself. The public volatile fields are read as each response is built, so setting them changes
 * only later answers.
 */
public class AdNetworkStandIn {
    /** One request as received, with its Cookie header; an analytics post's body is gunzipped. */
    public static class Request {
        public final String method;
        public final String uri;
        public final String cookie;
        public final String body;

        Request(String method, String uri, String cookie, String body) {
            this.method = method;
            this.uri = uri;
            this.cookie = cookie;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + uri + (body.isEmpty() ? "" : " " + body);
        }
    }

    /** The analytics events the served config names, with their data blobs. */
    public static final String DEFAULT_EVENTS = "["
            + "{\"Name\":\"SessionStart\",\"Enabled\":\"True\",\"Data Blobs\":[\"Device\"]},"
            + "{\"Name\":\"SessionEnd\",\"Enabled\":\"True\",\"Data Blobs\":[\"SessionData\"]},"
            + "{\"Name\":\"GameState\",\"Enabled\":\"True\",\"Data Blobs\":[\"GameState\"]},"
            + "{\"Name\":\"ComfortWidget\",\"Enabled\":\"True\",\"Data Blobs\":[\"ComfortData\",\"Device\",\"PerformanceData\",\"GameState\"]},"
            + "{\"Name\":\"HMDRemoval\",\"Enabled\":\"True\",\"Data Blobs\":[\"ComfortData\",\"HMDRemoval\",\"PerformanceData\"]},"
            + "{\"Name\":\"AdView\",\"Enabled\":\"True\",\"Data Blobs\":[]},"
            + "{\"Name\":\"AdViewFinished\",\"Enabled\":\"True\",\"Data Blobs\":[]},"
            + "{\"Name\":\"AdEvent\",\"Enabled\":\"True\",\"Data Blobs\":[\"AdEventData\"]},"
            + "{\"Name\":\"Error\",\"Enabled\":\"True\",\"Data Blobs\":[\"ErrorEventData\",\"GameState\",\"Device\"]}]";

    private final HttpServer server;
    private final List<String> appIds;
    private final String placementId;
    private final byte[] video;
    private final String lastModified;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    /** Path, below this server, that the served config sends ad requests to: "vast", or "wrap/N". */
    public volatile String adPath = "vast";
    /** The Events array of the served config. */
    public volatile String events = DEFAULT_EVENTS;
    public volatile int maxWrapperDepth = 6;
    /** The Data of the ad's endcard; null leaves it out. */
    public volatile String endcardData = "{\"title\":\"Stand-in game\"}";
    /** The shader of the served scene's one quad: with another than ScreenShader it has no video screen. */
    public volatile String sceneShader = "ScreenShader";

    /**
     * Starts on a free port of 127.0.0.1. The config is served for the given app ids, an ad for the
     * given placement, and video as the ad's media file.
     */
    public AdNetworkStandIn(String placementId, byte[] video, String... appIds) throws IOException {
        this.placementId = placementId;
        this.video = video;
        this.appIds = Arrays.asList(appIds);
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.lastModified = http.format(new Date());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::Handle);
        server.start();
    }

    public String Url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public List<Request> Requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void Stop() {
        server.stop(0);
    }

    private void Handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        byte[] body = exchange.getRequestBody().readAllBytes();
        boolean gzipped = body.length > 1 && body[0] == (byte) 0x1f && body[1] == (byte) 0x8b;
        String bodyText = new String(gzipped ? Gunzip(body) : body, StandardCharsets.UTF_8);
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(), cookie, bodyText));

        String[] parts = path.substring(1).split("/");
        switch (parts[0]) {
            case "config":
                if (appIds.contains(parts[1])) Send(exchange, 200, "application/json", Config());
                else Send(exchange, 412, "text/plain", "unknown app id");
                break;
            case "vast":
                // The ad server knows its users by a cookie of its own.
                if (cookie == null)
                    exchange.getResponseHeaders().add("Set-Cookie", "standin-user=" + UUID.randomUUID() + "; Path=/");
                String placement = query == null ? "" : query.replaceAll("^placeid=([^&]*).*$", "$1");
                Send(exchange, 200, "text/xml", placement.equals(placementId) ? InLine() : "<VAST version=\"3.0\"></VAST>");
                break;
            case "wrap":
                int depth = Integer.parseInt(parts[1]);
                String next = depth > 1 ? Url("wrap/" + (depth - 1)) : Url("vast?placeid=" + placementId);
                Send(exchange, 200, "text/xml", Wrapper(next, parts.length < 3));
                break;
            case "loop":
                Send(exchange, 200, "text/xml", Wrapper(Url("loop"), true));
                break;
            case "media":
                SendFile(exchange, "video/mp4", video);
                break;
            case "scene":
                SendFile(exchange, "application/octet-stream", SceneFile(sceneShader));
                break;
            case "endcard":
                Send(exchange, 200, "text/html", "<html><body><h1>Stand-in game</h1></body></html>");
                break;
            case "track":
            case "analytics":
                Send(exchange, 200, "text/plain", "");
                break;
            default:
                Send(exchange, 404, "text/plain", "not found");
        }
    }

    private static byte[] Gunzip(byte[] body) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            return in.readAllBytes();
        }
    }

    private void Send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A file with HEAD, Content-Length, Last-Modified and single byte ranges (206). */
    private void SendFile(HttpExchange exchange, String type, byte[] data) throws IOException {
        int start = 0;
        int end = data.length - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-");
            start = Integer.parseInt(bounds[0]);
            if (bounds.length > 1) end = Math.min(Integer.parseInt(bounds[1]), end);
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Last-Modified", lastModified);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        int length = end - start + 1;
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(length));
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(code, length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, start, length);
        }
    }

    private String Config() {
        return "{\"SDKConfig\":{"
                + "\"AdChannel\":{\"URL\":\"" + Url(adPath) + "\",\"MaxWrapperDepth\":" + maxWrapperDepth
                + ",\"SendAdAnalyticsEvents\":true},"
                + "\"AnalyticsChannel\":{\"URL\":\"" + Url("analytics") + "\",\"Events\":" + events + "},"
                + "\"ErrorChannel\":{\"URL\":\"" + Url("error") + "\",\"Errors\":[]},"
                + "\"ValidFor\":\"00:15:00\",\"SceneURL\":\"" + Url("scene/Default.isf") + "\"}}";
    }

    private String Tracking(String event) {
        return "<Tracking event=\"" + event + "\">" + Url("track/" + event) + "</Tracking>";
    }

    /** A VAST 3.0 InLine with one linear creative and every extension the SDK reads. */
    private String InLine() {
        return "<VAST version=\"3.0\"><Ad id=\"standin-ad\"><InLine>"
                + "<AdSystem version=\"1.0\">StandIn</AdSystem><AdTitle>Stand-in ad</AdTitle>"
                + "<Impression>" + Url("track/impression") + "</Impression>"
                + "<Creatives><Creative id=\"standin-creative\"><Linear skipoffset=\"00:00:01.000\">"
                + "<Duration>00:00:02.000</Duration><TrackingEvents>"
                + Tracking("start") + Tracking("firstQuartile") + Tracking("midpoint")
                + Tracking("thirdQuartile") + Tracking("complete") + Tracking("skip")
                + "<Tracking event=\"progress\" offset=\"10%\">" + Url("track/progress") + "</Tracking>"
                + "</TrackingEvents><MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"320\" height=\"160\">"
                + Url("media/standin.mp4") + "</MediaFile></MediaFiles></Linear></Creative></Creatives>"
                + "<Extensions>"
                + "<Extension type=\"AppMetaData\"><Name>Stand-in game</Name><Description>A game</Description>"
                + "<Store>Cardboard</Store><AppID>com.example.standin</AppID>"
                + "<Notification><Title>Stand-in game</Title><Text>Install it later</Text></Notification></Extension>"
                + "<Extension type=\"BillableEvent\" offset=\"50%\"/>"
                + "<Extension type=\"BrivalixScene\" name=\"StandInTheater\">" + Url("scene/StandInTheater.isf") + "</Extension>"
                + "<Extension type=\"BrivalixEndcard\"><URL>" + Url("endcard") + "</URL><Duration>3</Duration>"
                + (endcardData == null ? "" : "<Data>" + endcardData + "</Data>") + "</Extension>"
                + "<Extension type=\"SkipButton\" offset=\"1\"/>"
                + "<Extension type=\"LikeButton\" offset=\"1\"/>"
                + "</Extensions></InLine></Ad></VAST>";
    }

    private String Wrapper(String next, boolean followAdditionalWrappers) {
        return "<VAST version=\"3.0\"><Ad id=\"standin-wrapper\"><Wrapper"
                + (followAdditionalWrappers ? "" : " followAdditionalWrappers=\"false\"") + ">"
                + "<AdSystem>StandIn</AdSystem><VASTAdTagURI>" + next + "</VASTAdTagURI>"
                + "<Impression>" + Url("track/wrapper-impression") + "</Impression>"
                + "<Creatives><Creative><Linear><TrackingEvents>" + Tracking("complete")
                + "</TrackingEvents></Linear></Creative></Creatives></Wrapper></Ad></VAST>";
    }

    /**
     * The smallest scene file (version 3, uncompressed) that the SDK shows: a quad 5 units in front
     * of the theater camera with the material of the given shader (ScreenShader: the video screen).
     */
    private static byte[] SceneFile(String shader) {
        ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 3);
        Text(b, "StandInTheater");
        b.put((byte) 0);
        b.putInt(2).putInt(2);
        b.putInt(2);
        Text(b, "Screen"); b.putInt(1); Text(b, "RenderObject"); Identity(b); b.putInt(10).putInt(11);
        Text(b, "Theater"); b.putInt(2); Text(b, "TheaterDescription"); Identity(b);
        b.putFloat(0).putFloat(0).putFloat(0).putFloat(0).putFloat(0).putFloat(1);
        b.putInt(2);
        b.putInt(10); Text(b, "ScreenMesh"); b.putInt(1);
        b.putInt(11); Text(b, shader); b.putInt(3);

        // Mesh: positions and UVs of 4 vertices, 2 triangles with 16-bit indices.
        float[] vertices = {-4, -2, 5, 0, 0, 4, -2, 5, 1, 0, 4, 2, 5, 1, 1, -4, 2, 5, 0, 1};
        short[] indices = {0, 1, 2, 0, 2, 3};
        b.putInt(10).putInt(31 + vertices.length * 4 + indices.length * 2);
        b.putShort((short) 1).putInt(4).putInt(3).putInt(2).put((byte) 0);
        b.putInt(0).putInt(vertices.length * 4).putInt(0).putInt(indices.length * 2);
        for (float v : vertices) b.putFloat(v);
        for (short i : indices) b.putShort(i);

        // Material: the shader name, no textures, no uniforms.
        b.putInt(11).putInt(1 + shader.length() + 8);
        Text(b, shader); b.putInt(0).putInt(0);
        return Arrays.copyOf(b.array(), b.position());
    }

    private static void Text(ByteBuffer b, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        b.put((byte) bytes.length).put(bytes);
    }

    private static void Identity(ByteBuffer b) {
        for (int i = 0; i < 16; i++) b.putFloat(i % 5 == 0 ? 1 : 0);
    }
}
