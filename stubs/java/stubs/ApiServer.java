/*
 * Stand-in for the app's backend (the API at Utils' base URL), which can't be had here. It serves,
 * on a loopback port, each endpoint that the app calls, computed from stubs/data.json and from what
 * came before (codes, tokens, view counts), plus the media and caption files that the data points
 * at, a call that links a TV code to a user as the account's web page would, and the form that a
 * DIAL launch posts. Each request is printed as one line.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ApiServer {
    public static final String API_PATH = "/v1/cdkapi/";
    static final int OK = 200000, LINKED = 201000, PENDING = 205083, UNKNOWN_CODE = 404083,
            NOT_FOUND = 404000, UNAUTHORIZED = 401000;

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final JsonArray channels;
    private final JsonArray videos;
    private final JsonArray users;
    /** access_code to {secret_key, user_id once linked}. */
    private final Map<String, String[]> codes = new HashMap<>();
    /** Live tokens, each to its user_id. */
    private final Map<String, String> tokens = new HashMap<>();
    /** Each request, as "path body". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The bodies of the forms that DIAL launches posted. */
    public final List<String> dialPosts = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public ApiServer(Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile)) {
            JsonObject data = gson.fromJson(reader, JsonObject.class);
            channels = data.getAsJsonArray("channels");
            videos = data.getAsJsonArray("videos");
            users = data.getAsJsonArray("users");
        }
    }

    /** Starts on a free loopback port and returns the base URL, e.g. "http://127.0.0.1:4711". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized long viewCount(String videoId) {
        return video(videoId).get("view_count").getAsLong();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("stub: " + exchange.getRequestMethod() + " " + path + " " + body);
        requests.add(path + " " + body);
        try {
            if (path.startsWith("/media/")) {
                media(exchange, path.substring("/media/".length()));
            } else if (path.equals("/dial")) {
                dialPosts.add(body);
                send(exchange, 200, "text/plain", new byte[0]);
            } else if (path.startsWith(API_PATH)) {
                JsonObject request = body.isEmpty() ? new JsonObject() : gson.fromJson(body, JsonObject.class);
                String token = exchange.getRequestHeaders().getFirst("Authorization");
                String reply;
                synchronized (this) {
                    reply = gson.toJson(api(path.substring(API_PATH.length()), request, token));
                }
                send(exchange, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject api(String endpoint, JsonObject request, String token) {
        String user = token == null ? null : tokens.get(token);
        switch (endpoint) {
            case "get-channel-list":
                return page(channels, str(request, "start_key"), request.get("page_size").getAsInt(), this::channelJson);
            case "get-videos-by-category":
                return videoPage(str(request, "category_id").equals("recommended") ? "recommended" : null, null, request);
            case "get-all-videos-with-recommended":
                return videoPage(null, null, request);
            case "get-videos-of-channel":
                return videoPage(null, str(request, "channel_id"), request);
            case "get-video-details": {
                JsonObject video = video(str(request, "video_id"));
                return video == null ? reply(NOT_FOUND, "no such video", null) : reply(OK, "ok", videoJson(video));
            }
            case "get-video-url": {
                JsonObject video = video(str(request, "video_id"));
                if (video == null) return reply(NOT_FOUND, "no such video", null);
                String id = video.get("id").getAsString();
                JsonObject data = new JsonObject();
                data.addProperty("video_id", id);
                data.addProperty("preview_url", baseUrl() + "/media/preview.wav");
                if (video.has("members_only") && user == null) {
                    data.addProperty("url", "");
                    data.addProperty("reason", "sign_in_required");
                    return reply(OK, "ok", data);
                }
                data.addProperty("url", baseUrl() + "/media/" + id + ".wav");
                data.addProperty("drmToken", newKey(16));
                JsonObject captions = new JsonObject();
                if (video.has("captions")) {
                    for (Map.Entry<String, JsonElement> caption : video.getAsJsonObject("captions").entrySet()) {
                        JsonObject entry = new JsonObject();
                        entry.addProperty("url", baseUrl() + "/media/" + id + "." + caption.getKey() + ".vtt");
                        entry.addProperty("title", caption.getValue().getAsString());
                        captions.add(caption.getKey(), entry);
                    }
                }
                data.add("captions", captions);
                return reply(OK, "ok", data);
            }
            case "set-vvc": {
                JsonObject video = video(str(request, "video_id"));
                if (video == null) return reply(NOT_FOUND, "no such video", null);
                video.addProperty("view_count", video.get("view_count").getAsLong() + 1);
                return reply(OK, "ok", null);
            }
            case "generate-tv-code": {
                String code;
                do {
                    code = String.format("%06d", random.nextInt(1_000_000));
                } while (codes.containsKey(code));
                String secret = newKey(16);
                codes.put(code, new String[] {secret, null});
                JsonObject data = new JsonObject();
                data.addProperty("access_code", code);
                data.addProperty("secret_key", secret);
                return reply(OK, "ok", data);
            }
            case "check-tv-code": {
                String[] entry = codes.get(str(request, "access_code"));
                if (entry == null || !entry[0].equals(str(request, "secret_key"))) {
                    return reply(UNKNOWN_CODE, "unknown code", null);
                }
                if (entry[1] == null) return reply(PENDING, "pending", null);
                codes.remove(str(request, "access_code"));
                return reply(LINKED, "linked", issueTokens(entry[1]));
            }
            case "link-tv-code": {
                String[] entry = codes.get(str(request, "access_code"));
                String userId = str(request, "user_id");
                if (entry == null || userProfile(userId) == null) return reply(UNKNOWN_CODE, "unknown code or user", null);
                entry[1] = userId;
                return reply(OK, "ok", null);
            }
            case "getuserprofile": {
                String userId = str(request, "user_id");
                if (user == null || !user.equals(userId)) return reply(UNAUTHORIZED, "not signed in", null);
                JsonObject data = new JsonObject();
                data.add("user_profile", userProfile(userId));
                return reply(OK, "ok", data);
            }
            case "extend-token": {
                if (user == null) return reply(UNAUTHORIZED, "not signed in", null);
                tokens.remove(token);
                return reply(OK, "ok", issueTokens(user));
            }
            default:
                return reply(NOT_FOUND, "no such endpoint: " + endpoint, null);
        }
    }

    /** Videos of the category or channel (all when both are null), newest first, one page. */
    private JsonObject videoPage(String category, String channelId, JsonObject request) {
        JsonArray list = new JsonArray();
        videos.asList().stream()
                .map(JsonElement::getAsJsonObject)
                .filter(v -> category == null || v.has(category))
                .filter(v -> channelId == null || v.get("channel_id").getAsString().equals(channelId))
                .sorted(Comparator.comparingLong((JsonObject v) -> v.get("time_created").getAsLong()).reversed())
                .forEach(list::add);
        return page(list, str(request, "start_key"), request.get("page_size").getAsInt(), this::videoJson);
    }

    /** page_size items from the one whose id is start_key; start_key of the reply is the next one's id, or "". */
    private JsonObject page(JsonArray all, String startKey, int pageSize, Function<JsonObject, JsonObject> toJson) {
        List<JsonObject> items = all.asList().stream().map(JsonElement::getAsJsonObject).collect(Collectors.toList());
        int from = 0;
        if (startKey != null && !startKey.isEmpty()) {
            from = items.size();
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).get("id").getAsString().equals(startKey)) from = i;
            }
        }
        int to = Math.min(items.size(), from + pageSize);
        JsonArray list = new JsonArray();
        for (JsonObject item : items.subList(from, to)) list.add(toJson.apply(item));
        JsonObject data = new JsonObject();
        data.addProperty("start_key", to < items.size() ? items.get(to).get("id").getAsString() : "");
        data.add("list", list);
        return reply(OK, "ok", data);
    }

    private JsonObject channelJson(JsonObject channel) {
        JsonObject json = channel.deepCopy();
        json.addProperty("poster_url", imageUrl(channel));
        json.addProperty("icon_tile", imageUrl(channel));
        return json;
    }

    /** The grey image that /media/ serves for the channel or video. */
    private String imageUrl(JsonObject entry) {
        return baseUrl() + "/media/" + entry.get("id").getAsString() + ".png";
    }

    private JsonObject videoJson(JsonObject video) {
        JsonObject json = new JsonObject();
        for (String key : new String[] {"id", "title", "desc", "duration", "time_created", "view_count"}) {
            if (video.has(key)) json.add(key, video.get(key));
        }
        JsonObject channel = find(channels, "id", video.get("channel_id").getAsString());
        if (channel != null) json.add("channel", channelJson(channel));
        json.addProperty("poster_url", imageUrl(video));
        json.addProperty("preview_video_url", baseUrl() + "/media/preview.wav");
        return json;
    }

    private JsonObject video(String id) {
        return find(videos, "id", id);
    }

    private JsonObject userProfile(String userId) {
        return find(users, "user_id", userId);
    }

    /** The first entry whose key holds the value, or null. */
    private static JsonObject find(JsonArray entries, String key, String value) {
        for (JsonElement entry : entries) {
            if (entry.getAsJsonObject().get(key).getAsString().equals(value)) return entry.getAsJsonObject();
        }
        return null;
    }

    /** Forgets every pending TV code, as the real service's codes run out. */
    public synchronized void expireCodes() {
        codes.clear();
    }

    /** Signs the user in: data with user_id, a live token and a refresh_token. */
    public synchronized JsonObject issueTokens(String userId) {
        JsonObject data = new JsonObject();
        String token = newKey(24), refreshToken = newKey(24);
        tokens.put(token, userId);
        data.addProperty("user_id", userId);
        data.addProperty("token", token);
        data.addProperty("refresh_token", refreshToken);
        return data;
    }

    private String newKey(int bytes) {
        byte[] key = new byte[bytes];
        random.nextBytes(key);
        StringBuilder sb = new StringBuilder();
        for (byte b : key) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static JsonObject reply(int code, String message, JsonObject data) {
        JsonObject result = new JsonObject();
        result.addProperty("result_code", code);
        result.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.add("result", result);
        if (data != null) reply.add("data", data);
        return reply;
    }

    private static String str(JsonObject request, String key) {
        JsonElement value = request.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** "ID.wav": one second of silence; "ID.LANG.vtt": one caption cue; "ID.png": a grey image. */
    private void media(HttpExchange exchange, String name) throws IOException {
        if (name.endsWith(".wav")) {
            send(exchange, 200, "audio/wav", silence(8000));
        } else if (name.endsWith(".vtt")) {
            String[] parts = name.split("\\.");
            JsonObject video = video(parts[0]);
            String text = "WEBVTT\n\n00:00.000 --> 00:01.000\n" + (video == null ? "" : video.get("title").getAsString()) + " [" + parts[1] + "]\n";
            send(exchange, 200, "text/vtt", text.getBytes(StandardCharsets.UTF_8));
        } else if (name.endsWith(".png")) {
            send(exchange, 200, "image/png", greyPng(64, 36));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** A PNG of one grey colour. */
    private static byte[] greyPng(int width, int height) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) raw.write(0x80);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        pngChunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).array());
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            raw.writeTo(out);
        }
        pngChunk(png, "IDAT", deflated.toByteArray());
        pngChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(type.getBytes(StandardCharsets.US_ASCII));
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A mono 16-bit PCM WAV of the given number of samples at 8 kHz, all zero. */
    private static byte[] silence(int samples) {
        int dataSize = samples * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes()).putInt(dataSize);
        return wav.array();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
