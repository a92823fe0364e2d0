/*
 * Part of the stand-in for the chat back end, which can't be had here (tests and the example run
 * against it on 127.0.0.1). This file is its socket.io side (netty-socketio, path /socket.io):
 * it records every event the library sends and answers from what it was sent and stored.
 */
package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

final class SocketSide {

    private static final String SESSION_KEY = "session_id";
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final int SUGGEST_LIMIT = 5;
    private static final int ANIMATION_PAGE_SIZE = 20;

    /** Every event the library sends. */
    private static final List<String> EVENTS = Arrays.asList(
            "session:create", "session:join", "session:heartbeat",
            "message:send", "message:update", "message:compose:send",
            ChatStandIn.ACK_PENDING, ChatStandIn.ACK_DELIVERED, ChatStandIn.ACK_READ,
            "storage:sync:update",
            "session:set_data", "session:set_email", "session:set_nickname", "session:set_phone",
            "session:set_segments", "session:set_avatar", "session:set_company", "session:set_events",
            "helpdesk:article:search", "helpdesk:article:suggest",
            "media:animation:list", "bucket:url:upload:generate");

    /** The helpdesk: titles and slugs of the articles it holds. */
    private static final String[][] ARTICLES = {
            {"How do I reset my password?", "reset-password"},
            {"Where can I download my invoices?", "download-invoices"},
            {"How to change my delivery address", "change-delivery-address"},
            {"Getting started with the mobile app", "getting-started"},
            {"How do I cancel my order?", "cancel-order"},
    };

    private final ChatStandIn standIn;

    private SocketSide(ChatStandIn standIn) {
        this.standIn = standIn;
    }

    static String websiteRoom(String websiteId) {
        return "website:" + websiteId;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    static SocketIOServer create(ChatStandIn standIn, int port) {
        final Configuration config = new Configuration();
        config.setHostname(ChatStandIn.HOST);
        config.setPort(port);
        config.setContext("/socket.io");
        // Storage syncs carry the whole message list
        config.setMaxFramePayloadLength(4 * 1024 * 1024);
        config.setMaxHttpContentLength(4 * 1024 * 1024);
        config.getSocketConfig().setReuseAddress(true);
        final SocketIOServer server = new SocketIOServer(config);
        final SocketSide side = new SocketSide(standIn);
        for (String event : EVENTS) {
            server.addEventListener(event, Map.class, (client, data, ack) ->
                    side.onEvent(client, event, data != null ? standIn.gson.toJsonTree(data).getAsJsonObject() : new JsonObject()));
        }
        // Lets await() see isJoined() turn false
        server.addDisconnectListener(client -> {
            synchronized (standIn) {
                standIn.changed();
            }
        });
        return server;
    }

    private void onEvent(SocketIOClient client, String event, JsonObject payload) {
        synchronized (standIn) {
            final String sessionId = client.get(SESSION_KEY);
            standIn.received.add(new ChatStandIn.Received(event, payload));
            try {
                if (!standIn.ignored.contains(event)) {
                    handle(client, sessionId != null ? standIn.sessions.get(sessionId) : null, event, payload);
                }
            } catch (RuntimeException e) {
                // netty-socketio would only log it, and there is no logger: say it here
                System.err.println("stand-in: cannot handle " + event + " " + payload);
                e.printStackTrace();
            }
            standIn.changed();
        }
    }

    private void handle(SocketIOClient client, Session session, String event, JsonObject payload) {
        switch (event) {
            case "session:create":
                create(client, payload);
                return;
            case "session:join":
                join(client, payload);
                return;
            case "helpdesk:article:search":
                search(client, payload);
                return;
            case "helpdesk:article:suggest":
                suggest(client, payload);
                return;
            case "media:animation:list":
                listAnimations(client, payload);
                return;
            case "bucket:url:upload:generate":
                generateUpload(client, payload);
                return;
            default:
                break;
        }
        // The rest belong to the joined session
        if (session == null) {
            return;
        }
        switch (event) {
            case "session:heartbeat":
                session.lastActive = System.currentTimeMillis();
                break;
            case "message:send":
                final JsonObject message = new JsonObject();
                message.add("fingerprint", payload.get("fingerprint"));
                message.add("type", payload.get("type"));
                message.add("content", payload.get("content"));
                message.addProperty("from", "visitor");
                message.add("origin", payload.get("origin"));
                message.add("timestamp", payload.get("timestamp"));
                message.addProperty("read", false);
                message.addProperty("edited", false);
                Session.put(session.messages, message);
                session.lastActive = System.currentTimeMillis();
                send(client, "message:sent", message);
                break;
            case "message:update":
                for (JsonObject stored : session.find(payload.get("fingerprint").getAsLong())) {
                    stored.add("content", payload.get("content"));
                }
                final JsonObject update = new JsonObject();
                update.add("fingerprint", payload.get("fingerprint"));
                update.add("content", payload.get("content"));
                send(client, "message:updated", update);
                break;
            case "message:compose:send":
                session.composes.add(payload);
                break;
            case ChatStandIn.ACK_PENDING:
            case ChatStandIn.ACK_DELIVERED:
            case ChatStandIn.ACK_READ:
                final List<Long> acks = session.acks.computeIfAbsent(event, key -> new ArrayList<>());
                for (JsonElement fingerprint : payload.getAsJsonArray("fingerprints")) {
                    acks.add(fingerprint.getAsLong());
                    if (event.equals(ChatStandIn.ACK_READ)) {
                        for (JsonObject stored : session.find(fingerprint.getAsLong())) {
                            stored.addProperty("read", true);
                        }
                    }
                }
                break;
            case "storage:sync:update":
                final JsonElement data = payload.get("data");
                if ("state".equals(payload.get("type").getAsString())) {
                    session.storageState = data.getAsJsonObject();
                } else {
                    for (JsonElement item : data.getAsJsonArray()) {
                        Session.put(session.storageMessages, item.getAsJsonObject());
                    }
                }
                break;
            case "session:set_data":
                for (Map.Entry<String, JsonElement> entry : payload.getAsJsonObject("data").entrySet()) {
                    session.data.add(entry.getKey(), entry.getValue());
                }
                break;
            case "session:set_email":
                final String email = payload.get("email").getAsString();
                if (EMAIL.matcher(email).matches()) {
                    session.email = email;
                } else {
                    send(client, "session:error", ChatStandIn.error("email:invalid_format"));
                }
                break;
            case "session:set_nickname":
                session.nickname = payload.get("nickname").getAsString();
                break;
            case "session:set_phone":
                session.phone = payload.get("phone").getAsString();
                break;
            case "session:set_avatar":
                session.avatar = payload.get("avatar").getAsString();
                break;
            case "session:set_company":
                session.company = payload.getAsJsonObject("company");
                break;
            case "session:set_segments":
                session.segments = new ArrayList<>();
                for (JsonElement segment : payload.getAsJsonArray("segments")) {
                    session.segments.add(segment.getAsString());
                }
                break;
            case "session:set_events":
                for (JsonElement item : payload.getAsJsonArray("events")) {
                    session.events.add(item.getAsJsonObject());
                }
                break;
            default:
                break;
        }
    }

    /** A new session, or the one already tied to the same token. */
    private void create(SocketIOClient client, JsonObject payload) {
        final String websiteId = payload.get("website_id").getAsString();
        if (!standIn.websites.containsKey(websiteId)) {
            send(client, "session:error", ChatStandIn.error("invalid_website"));
            return;
        }
        final JsonElement token = payload.get("token_id");
        final String tokenId = token != null && !token.isJsonNull() ? token.getAsString() : null;
        Session session = null;
        if (tokenId != null) {
            for (Session known : standIn.sessions.values()) {
                if (known.websiteId.equals(websiteId) && tokenId.equals(known.tokenId)) {
                    session = known;
                }
            }
        }
        if (session == null) {
            session = new Session("session_" + UUID.randomUUID(), websiteId, tokenId,
                    UUID.randomUUID().toString().replace("-", ""));
            standIn.sessions.put(session.id, session);
        }
        final JsonObject created = new JsonObject();
        created.addProperty("session_id", session.id);
        send(client, "session:created", created);
    }

    /** Joins the client to the session and tells it all the session stored. */
    private void join(SocketIOClient client, JsonObject payload) {
        final Session session = standIn.sessions.get(payload.get("session_id").getAsString());
        if (session == null) {
            send(client, "session:error", ChatStandIn.error("invalid_session"));
            return;
        }
        final String previous = client.get(SESSION_KEY);
        if (previous != null) {
            client.leaveRoom(previous);
        }
        client.set(SESSION_KEY, session.id);
        client.joinRoom(session.id);
        client.joinRoom(websiteRoom(session.websiteId));
        session.lastActive = System.currentTimeMillis();

        final JsonObject website = standIn.websites.get(session.websiteId);
        final JsonObject joined = new JsonObject();
        joined.addProperty("session_id", session.id);
        joined.addProperty("session_hash", session.hash);
        joined.addProperty("last_active", session.lastActive);
        joined.addProperty("initiated", !session.messages.isEmpty());
        joined.addProperty("socket", true);
        joined.addProperty("nickname", session.nickname);
        joined.addProperty("email", session.email);
        joined.addProperty("phone", session.phone);
        joined.addProperty("avatarUrl", session.avatar);
        joined.add("company", session.company);
        final JsonArray segments = new JsonArray();
        for (String segment : session.segments) {
            segments.add(segment);
        }
        joined.add("segments", segments);
        joined.add("data", session.data);
        joined.addProperty("users_available", standIn.available.get(session.websiteId));
        joined.addProperty("last_available", standIn.lastAvailable.get(session.websiteId));
        final JsonObject metrics = new JsonObject();
        metrics.addProperty("last_response", lastResponse(session.websiteId));
        joined.add("response_metrics", metrics);
        final JsonArray operators = website != null ? website.getAsJsonArray("operators") : new JsonArray();
        joined.addProperty("count_operators", operators.size());
        joined.add("active_operators", operators);
        joined.add("status", session.status);
        final JsonObject storage = new JsonObject();
        storage.add("message", array(session.storageMessages));
        storage.add("state", session.storageState);
        joined.add("storage", storage);
        final JsonObject sync = new JsonObject();
        sync.add("messages", array(session.sync));
        joined.add("sync", sync);
        joined.add("buster", website != null ? website.get("buster") : new JsonPrimitive(0));
        send(client, "session:joined", joined);
        // Handed over: the client keeps them in its storage from now on
        session.sync.clear();
    }

    /** When an operator last answered in any session of the website (or when it was allowed). */
    private long lastResponse(String websiteId) {
        long last = 0;
        for (Session session : standIn.sessions.values()) {
            if (session.websiteId.equals(websiteId)) {
                for (JsonObject message : session.messages) {
                    if ("operator".equals(message.get("from").getAsString())) {
                        last = Math.max(last, message.get("timestamp").getAsLong());
                    }
                }
            }
        }
        return last != 0 ? last : standIn.lastAvailable.get(websiteId);
    }

    /** Articles whose title holds every word of the query. */
    private void search(SocketIOClient client, JsonObject payload) {
        final JsonObject search = payload.getAsJsonObject("search");
        final String query = search.get("query").getAsString().toLowerCase(Locale.ROOT).trim();
        final JsonArray results = new JsonArray();
        for (String[] article : ARTICLES) {
            boolean matches = true;
            for (String word : query.split("\\s+")) {
                matches &= article[0].toLowerCase(Locale.ROOT).contains(word);
            }
            if (matches) {
                final JsonObject result = new JsonObject();
                result.addProperty("title", article[0]);
                result.addProperty("url", standIn.getBaseUrl() + "help/article/" + article[1] + "/");
                results.add(result);
            }
        }
        final JsonObject searched = new JsonObject();
        searched.add("id", payload.get("id"));
        searched.add("search", search);
        searched.add("results", results);
        send(client, "helpdesk:article:searched", searched);
    }

    /** Titles holding the typed part. */
    private void suggest(SocketIOClient client, JsonObject payload) {
        final JsonObject suggest = payload.getAsJsonObject("suggest");
        final String part = suggest.get("part").getAsString().toLowerCase(Locale.ROOT).trim();
        final JsonArray results = new JsonArray();
        for (String[] article : ARTICLES) {
            if (results.size() < SUGGEST_LIMIT && article[0].toLowerCase(Locale.ROOT).contains(part)) {
                results.add(article[0]);
            }
        }
        final JsonObject options = suggest.deepCopy();
        options.addProperty("limit", SUGGEST_LIMIT);
        final JsonObject suggested = new JsonObject();
        suggested.add("id", payload.get("id"));
        suggested.add("suggest", options);
        suggested.add("results", results);
        send(client, "helpdesk:article:suggested", suggested);
    }

    /** The GIFs whose name holds the query (all of them for no query), one page. */
    private void listAnimations(SocketIOClient client, JsonObject payload) {
        final JsonObject list = payload.getAsJsonObject("list");
        final JsonElement query = list.get("query");
        final String text = query != null && !query.isJsonNull() ? query.getAsString().toLowerCase(Locale.ROOT).trim() : "";
        final int page = list.has("page") ? list.get("page").getAsInt() : 1;
        final List<String> names = new ArrayList<>();
        for (String name : standIn.media.gifs.keySet()) {
            if (name.contains(text)) {
                names.add(name);
            }
        }
        final JsonArray results = new JsonArray();
        for (int i = (page - 1) * ANIMATION_PAGE_SIZE; i >= 0 && i < Math.min(names.size(), page * ANIMATION_PAGE_SIZE); i++) {
            results.add(standIn.animation(names.get(i)));
        }
        final JsonObject listed = new JsonObject();
        listed.add("id", payload.get("id"));
        listed.add("results", results);
        send(client, "media:animation:listed", listed);
    }

    /** A signed URL to PUT the file to, and the URL it is served back from. */
    private void generateUpload(SocketIOClient client, JsonObject payload) {
        final JsonObject file = payload.getAsJsonObject("file");
        final String path = standIn.newFilePath(file.get("name").getAsString());
        standIn.signedUploads.put(ChatStandIn.fileKey(path), file.get("type").getAsString());
        final JsonObject policy = new JsonObject();
        policy.addProperty("size_limit", standIn.uploadSizeLimit);
        final JsonObject urls = new JsonObject();
        urls.addProperty("signed", standIn.getBaseUrl() + "upload/" + path);
        urls.addProperty("resource", standIn.getBaseUrl() + "files/" + path);
        final JsonObject generated = new JsonObject();
        generated.addProperty("from", "visitor");
        generated.addProperty("type", "upload");
        generated.add("id", payload.get("id"));
        generated.addProperty("identifier", ChatStandIn.fileKey(path));
        generated.add("policy", policy);
        generated.add("url", urls);
        send(client, "bucket:url:upload:generated", generated);
    }

    private void send(SocketIOClient client, String event, JsonElement payload) {
        client.sendEvent(event, plain(payload));
    }

    private static JsonArray array(List<JsonObject> list) {
        final JsonArray array = new JsonArray();
        for (JsonObject item : list) {
            array.add(item);
        }
        return array;
    }

    /**
     * Gson tree -> maps, lists and boxed values for netty-socketio's encoder, whole numbers as
     * Long (fingerprints and dates must not become doubles).
     */
    static Object plain(JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return null;
        } else if (json.isJsonObject()) {
            final Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), plain(entry.getValue()));
            }
            return map;
        } else if (json.isJsonArray()) {
            final List<Object> list = new ArrayList<>();
            for (JsonElement item : json.getAsJsonArray()) {
                list.add(plain(item));
            }
            return list;
        }
        final JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        } else if (primitive.isNumber()) {
            final String number = primitive.getAsString();
            return number.matches("-?\\d+") ? (Object) Long.parseLong(number) : (Object) primitive.getAsDouble();
        }
        return primitive.getAsString();
    }
}
