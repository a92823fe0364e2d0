/*
 * Stand-in for the chat back end, which can't be had here. Tests and the example start it in the
 * same process (or run it on its own through main) on 127.0.0.1: an HTTP side (settings, avatars,
 * uploads, media) and a socket.io side (sessions, messages, uploads, media, helpdesk). It answers
 * from what it was sent and what it stored, and offers the operator's side as plain Java calls.
 * The library is pointed at it with the system property im.crisp.client.server = getBaseUrl().
 */
package standin;

import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatStandIn {

    public static final String SERVER_PROPERTY = "im.crisp.client.server";
    public static final String DEFAULT_WEBSITE_ID = "standin-website";

    // Names of the acknowledge events, for getAcks
    public static final String ACK_PENDING = "message:acknowledge:pending";
    public static final String ACK_DELIVERED = "message:acknowledge:delivered";
    public static final String ACK_READ = "message:acknowledge:read:received";

    static final String HOST = "127.0.0.1";
    private static final Pattern LINK = Pattern.compile("https?://[^\\s/]+[^\\s]*");

    /** Bytes and content type of a file served under files/. */
    public static final class StoredFile {
        public final String type;
        public final byte[] bytes;

        StoredFile(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** One event received over the socket. */
    static final class Received {
        final String event;
        final JsonObject payload;

        Received(String event, JsonObject payload) {
            this.event = event;
            this.payload = payload;
        }
    }

    final Gson gson = new Gson();
    final Media media = new Media();
    final Map<String, JsonObject> websites = new HashMap<>();
    final Map<String, Boolean> available = new HashMap<>();
    final Map<String, Long> lastAvailable = new HashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final List<Received> received = new ArrayList<>();
    /** Files by key: uploads PUT by the client and files sent by the operator. */
    final Map<String, StoredFile> files = new HashMap<>();
    /** URLs of the files the client uploaded, in order. */
    final List<String> uploads = new ArrayList<>();
    /** Signed upload keys handed out and not used yet, with the declared file type. */
    final Map<String, String> signedUploads = new HashMap<>();
    final Set<String> ignored = new HashSet<>();
    int uploadSizeLimit = 10 * 1024 * 1024;

    private long lastFingerprint;
    private final int httpPort;
    private final int socketPort;
    private final HttpServer http;
    private final ExecutorService httpExecutor;
    final SocketIOServer socket;

    private ChatStandIn(int httpPort, int socketPort) throws IOException {
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), httpPort), 0);
        this.httpPort = http.getAddress().getPort();
        this.socketPort = socketPort != 0 ? socketPort : freePort();
        this.httpExecutor = Executors.newCachedThreadPool(r -> {
            final Thread thread = new Thread(r, "standin-http");
            thread.setDaemon(true);
            return thread;
        });
        http.createContext("/", new HttpSide(this));
        http.setExecutor(httpExecutor);
        this.socket = SocketSide.create(this, this.socketPort);
    }

    /** Starts both sides; a port of 0 picks a free one. */
    public static ChatStandIn start(int httpPort, int socketPort) throws IOException {
        final ChatStandIn standIn = new ChatStandIn(httpPort, socketPort);
        standIn.http.start();
        standIn.socket.start();
        return standIn;
    }

    public void stop() {
        socket.stop();
        http.stop(0);
        httpExecutor.shutdownNow();
    }

    /** The value for the system property SERVER_PROPERTY, ending in '/'. */
    public String getBaseUrl() {
        return "http://" + HOST + ":" + httpPort + "/";
    }

    public String getSocketUrl() {
        return "http://" + HOST + ":" + socketPort + "/socket.io";
    }

    private static int freePort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0, 0, InetAddress.getByName(HOST))) {
            return probe.getLocalPort();
        }
    }

    /* **** Websites **** */

    /**
     * Serves a settings document for this website id from now on, and returns it (the stored
     * object: a test may change its values, e.g. under "settings", before the library loads it).
     */
    public synchronized JsonObject allowWebsite(String websiteId, String name) {
        JsonObject website = websites.get(websiteId);
        if (website == null) {
            final String domain = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "") + ".test";
            final String hostPort = HOST + ":" + httpPort;
            website = new JsonObject();
            website.addProperty("website", name);
            website.addProperty("domain", domain);
            website.addProperty("mailer", "mail." + domain);
            website.addProperty("online", true);
            website.addProperty("trial", false);
            final JsonObject operator = new JsonObject();
            operator.addProperty("user_id", "op1");
            operator.addProperty("nickname", "Ada Lovelace");
            operator.addProperty("avatar", getBaseUrl() + "avatar/operator/op1/64/");
            operator.addProperty("timestamp", System.currentTimeMillis());
            final JsonArray operators = new JsonArray();
            operators.add(operator);
            website.add("operators", operators);
            final JsonObject channels = new JsonObject();
            channels.addProperty("email", "help@" + domain);
            channels.addProperty("phone", "+33100000000");
            channels.addProperty("helpdesk", hostPort);
            channels.addProperty("status", hostPort + "/status");
            website.add("channels", channels);
            final JsonObject settings = new JsonObject();
            settings.addProperty("tile", "default");
            settings.addProperty("theme_text", "default");
            settings.addProperty("theme_color", "blue");
            settings.addProperty("show_metrics", true);
            settings.addProperty("dead_banner_enabled", true);
            settings.addProperty("message_preview_enabled", true);
            settings.addProperty("attachments_enabled", true);
            settings.addProperty("availability_enabled", true);
            settings.addProperty("force_identify", false);
            final JsonArray contactMethods = new JsonArray();
            contactMethods.add("email");
            contactMethods.add("phone");
            settings.add("contact_methods", contactMethods);
            website.add("settings", settings);
            website.addProperty("socket", true);
            website.addProperty("buster", 1);
            final JsonObject endpoints = new JsonObject();
            final JsonObject socketEndpoints = new JsonObject();
            socketEndpoints.addProperty("client", getSocketUrl());
            socketEndpoints.addProperty("stream", getSocketUrl());
            endpoints.add("socket", socketEndpoints);
            website.add("endpoints", endpoints);
            websites.put(websiteId, website);
            available.put(websiteId, true);
            lastAvailable.put(websiteId, System.currentTimeMillis());
        }
        return website;
    }

    /** Settings of this website id answer 404 from now on; its sessions stay. */
    public synchronized void refuseWebsite(String websiteId) {
        websites.remove(websiteId);
    }

    /** Operators of the website come and go: sent to every joined client of the website. */
    public synchronized void setAvailable(String websiteId, boolean isAvailable) {
        if (Boolean.TRUE.equals(available.get(websiteId)) && !isAvailable) {
            lastAvailable.put(websiteId, System.currentTimeMillis());
        }
        available.put(websiteId, isAvailable);
        socket.getRoomOperations(SocketSide.websiteRoom(websiteId)).sendEvent("website:users:available", isAvailable);
    }

    /** Size limit handed out with the next upload URLs. */
    public synchronized void setUploadSizeLimit(int bytes) {
        uploadSizeLimit = bytes;
    }

    /** An ignored event is still recorded, but gets no answer and changes nothing. */
    public synchronized void setIgnored(String event, boolean isIgnored) {
        if (isIgnored) {
            ignored.add(event);
        } else {
            ignored.remove(event);
        }
    }

    /* **** Operator's side **** */

    public long sendText(String sessionId, String text) {
        return sendMessage(sessionId, "text", new JsonPrimitive(text));
    }

    /** Stores the file, served back under files/, and sends it. */
    public long sendFile(String sessionId, String name, String type, byte[] bytes) {
        final JsonObject content = new JsonObject();
        content.addProperty("name", name);
        content.addProperty("type", type);
        content.addProperty("url", storeFile(name, type, bytes));
        return sendMessage(sessionId, "file", content);
    }

    /** One of getAnimationNames(). */
    public long sendAnimation(String sessionId, String name) {
        return sendMessage(sessionId, "animation", animation(name));
    }

    public long sendAudio(String sessionId) {
        final JsonObject content = new JsonObject();
        content.addProperty("url", getBaseUrl() + "media/audio/" + Media.AUDIO_NAME + ".wav");
        content.addProperty("type", Media.AUDIO_TYPE);
        content.addProperty("duration", Media.AUDIO_SECONDS);
        return sendMessage(sessionId, "audio", content);
    }

    /** A choice between the labels; each option's value is its label in lower case. */
    public long sendPicker(String sessionId, String id, String text, String... labels) {
        final JsonArray options = new JsonArray();
        for (String label : labels) {
            final JsonObject option = new JsonObject();
            option.addProperty("value", label.toLowerCase(Locale.ROOT));
            option.addProperty("label", label);
            option.addProperty("selected", false);
            options.add(option);
        }
        final JsonObject content = new JsonObject();
        content.addProperty("id", id);
        content.addProperty("text", text);
        content.add("options", options);
        return sendMessage(sessionId, "picker", content);
    }

    public long sendField(String sessionId, String id, String label, String hint) {
        final JsonObject content = new JsonObject();
        content.addProperty("id", id);
        content.addProperty("label", label);
        content.addProperty("hint", hint);
        return sendMessage(sessionId, "field", content);
    }

    /**
     * Sends an operator message (text content is a bare string) as message:received, or keeps it
     * for the next join when no client is joined. A text with a link gets a link preview.
     *
     * @return the message's fingerprint
     */
    public synchronized long sendMessage(String sessionId, String type, JsonElement content) {
        final Session session = session(sessionId);
        final long now = System.currentTimeMillis();
        // Like the library's own ids: time << 6, kept unique
        lastFingerprint = Math.max(lastFingerprint + 1, now << 6);
        final long fingerprint = lastFingerprint;
        final JsonObject operator = websiteOperator(session.websiteId);
        final JsonObject user = new JsonObject();
        user.add("user_id", operator.get("user_id"));
        user.add("nickname", operator.get("nickname"));
        user.add("avatar", operator.get("avatar"));
        final JsonObject message = new JsonObject();
        message.addProperty("fingerprint", fingerprint);
        message.addProperty("type", type);
        message.add("content", content);
        message.addProperty("from", "operator");
        message.addProperty("origin", "chat");
        message.addProperty("timestamp", now);
        message.add("user", user);
        message.addProperty("read", false);
        message.addProperty("edited", false);
        if (content.isJsonPrimitive()) {
            final Matcher link = LINK.matcher(content.getAsString());
            if (link.find()) {
                final String url = link.group();
                final String host = url.replaceFirst("https?://", "").replaceFirst("[/:?#].*", "");
                final JsonObject website = new JsonObject();
                website.addProperty("title", host);
                website.addProperty("website", host);
                website.addProperty("url", url);
                final JsonArray preview = new JsonArray();
                preview.add(website);
                message.add("preview", preview);
            }
        }
        session.messages.add(message);
        if (isJoined(sessionId)) {
            emit(sessionId, "message:received", message);
        } else {
            session.sync.add(message);
        }
        changed();
        return fingerprint;
    }

    public synchronized void startTyping(String sessionId) {
        compose(sessionId, "start");
    }

    public synchronized void stopTyping(String sessionId) {
        compose(sessionId, "stop");
    }

    private void compose(String sessionId, String type) {
        session(sessionId);
        final JsonObject compose = new JsonObject();
        compose.addProperty("type", type);
        compose.addProperty("excerpt", "");
        emit(sessionId, "message:compose:received", compose);
    }

    /** The operator has read these messages of the visitor. */
    public synchronized void markRead(String sessionId, long... fingerprints) {
        final Session session = session(sessionId);
        final JsonArray list = new JsonArray();
        for (long fingerprint : fingerprints) {
            list.add(fingerprint);
            for (JsonObject message : session.find(fingerprint)) {
                message.addProperty("read", true);
            }
        }
        final JsonObject ack = new JsonObject();
        ack.addProperty("origin", "chat");
        ack.add("fingerprints", list);
        emit(sessionId, "message:acknowledge:read:send", ack);
        changed();
    }

    public void editMessage(String sessionId, long fingerprint, String text) {
        editMessage(sessionId, fingerprint, new JsonPrimitive(text));
    }

    /** Replaces a message's content, as the operator's edit, and sends message:updated. */
    public synchronized void editMessage(String sessionId, long fingerprint, JsonElement content) {
        final Session session = session(sessionId);
        for (JsonObject message : session.find(fingerprint)) {
            message.add("content", content);
            message.addProperty("edited", true);
        }
        final JsonObject update = new JsonObject();
        update.addProperty("fingerprint", fingerprint);
        update.add("content", content);
        emit(sessionId, "message:updated", update);
        changed();
    }

    /** The session's status becomes dead since this date (told on the next join). */
    public synchronized void markDead(String sessionId, long dateMillis) {
        final JsonObject status = new JsonObject();
        status.addProperty("state", "dead");
        status.addProperty("date", dateMillis);
        session(sessionId).status = status;
        changed();
    }

    public synchronized void sendSessionError(String sessionId, String error) {
        session(sessionId);
        emit(sessionId, "session:error", error(error));
    }

    /** Forgets the session, as an expired one: a later join of it is answered invalid_session. */
    public synchronized void forgetSession(String sessionId) {
        sessions.remove(sessionId);
    }

    /** Drops the clients joined to the session, as a server going away does. */
    public synchronized void disconnect(String sessionId) {
        session(sessionId);
        for (SocketIOClient client : socket.getRoomOperations(sessionId).getClients()) {
            client.disconnect();
        }
    }

    /* **** What it recorded **** */

    /**
     * Waits until the condition holds (it is checked after every change, under the stand-in's
     * lock, so it may call the getters).
     *
     * @return false on timeout
     */
    public synchronized boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        final long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            final long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    /** Sessions of the website, oldest first. */
    public synchronized List<String> getSessionIds(String websiteId) {
        final List<String> ids = new ArrayList<>();
        for (Session session : sessions.values()) {
            if (session.websiteId.equals(websiteId)) {
                ids.add(session.id);
            }
        }
        return ids;
    }

    /** Whether a client has joined the session and is still connected. */
    public synchronized boolean isJoined(String sessionId) {
        return !socket.getRoomOperations(sessionId).getClients().isEmpty();
    }

    /** Every payload received for this event, from all clients, in order. */
    public synchronized List<JsonObject> getReceived(String event) {
        final List<JsonObject> payloads = new ArrayList<>();
        for (Received item : received) {
            if (item.event.equals(event)) {
                payloads.add(item.payload.deepCopy());
            }
        }
        return payloads;
    }

    /** The conversation, visitor's and operator's messages in order. */
    public synchronized List<JsonObject> getMessages(String sessionId) {
        return copy(session(sessionId).messages);
    }

    public synchronized List<JsonObject> getStorageMessages(String sessionId) {
        return copy(session(sessionId).storageMessages);
    }

    public synchronized JsonObject getStorageState(String sessionId) {
        return session(sessionId).storageState.deepCopy();
    }

    /** Fingerprints acknowledged with this event (ACK_PENDING, ACK_DELIVERED or ACK_READ). */
    public synchronized List<Long> getAcks(String sessionId, String event) {
        final List<Long> acks = session(sessionId).acks.get(event);
        return acks != null ? new ArrayList<>(acks) : new ArrayList<>();
    }

    /** The visitor's typing previews: {excerpt, type}. */
    public synchronized List<JsonObject> getComposes(String sessionId) {
        return copy(session(sessionId).composes);
    }

    public synchronized JsonObject getData(String sessionId) {
        return session(sessionId).data.deepCopy();
    }

    public synchronized String getEmail(String sessionId) {
        return session(sessionId).email;
    }

    public synchronized String getNickname(String sessionId) {
        return session(sessionId).nickname;
    }

    public synchronized String getPhone(String sessionId) {
        return session(sessionId).phone;
    }

    public synchronized String getAvatar(String sessionId) {
        return session(sessionId).avatar;
    }

    public synchronized JsonObject getCompany(String sessionId) {
        final JsonObject company = session(sessionId).company;
        return company != null ? company.deepCopy() : null;
    }

    public synchronized List<String> getSegments(String sessionId) {
        return new ArrayList<>(session(sessionId).segments);
    }

    /** Session events: {text, color, data}. */
    public synchronized List<JsonObject> getSessionEvents(String sessionId) {
        return copy(session(sessionId).events);
    }

    /** A file stored under this URL (uploaded by the client or sent by the operator), or null. */
    public synchronized StoredFile getFile(String url) {
        final String prefix = getBaseUrl() + "files/";
        return url.startsWith(prefix) ? files.get(fileKey(url.substring(prefix.length()))) : null;
    }

    /** URLs of the files the client uploaded (PUT), in order; read them with getFile. */
    public synchronized List<String> getUploads() {
        return new ArrayList<>(uploads);
    }

    public List<String> getAnimationNames() {
        return new ArrayList<>(media.gifs.keySet());
    }

    /* **** Helpers for the two sides **** */

    Session session(String sessionId) {
        final Session session = sessions.get(sessionId);
        if (session == null) {
            throw new IllegalArgumentException("unknown session " + sessionId);
        }
        return session;
    }

    JsonObject websiteOperator(String websiteId) {
        final JsonObject website = websites.get(websiteId);
        if (website == null) {
            throw new IllegalStateException("website " + websiteId + " is not allowed");
        }
        return website.getAsJsonArray("operators").get(0).getAsJsonObject();
    }

    void emit(String sessionId, String event, JsonElement payload) {
        socket.getRoomOperations(sessionId).sendEvent(event, SocketSide.plain(payload));
    }

    /** Wakes await(); call after every change, holding the lock. */
    void changed() {
        notifyAll();
    }

    JsonObject animation(String name) {
        final JsonObject content = new JsonObject();
        content.addProperty("url", getBaseUrl() + "media/gif/" + name + ".gif");
        content.addProperty("type", Media.GIF_TYPE);
        return content;
    }

    /** A new path under files/: "{key}/{name with plain characters}". */
    String newFilePath(String name) {
        final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        return id + "/" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** Files are stored by the part of their path up to the first '/'. */
    static String fileKey(String path) {
        final int slash = path.indexOf('/');
        return slash < 0 ? path : path.substring(0, slash);
    }

    String storeFile(String name, String type, byte[] bytes) {
        final String path = newFilePath(name);
        files.put(fileKey(path), new StoredFile(type, bytes));
        return getBaseUrl() + "files/" + path;
    }

    static JsonObject error(String error) {
        final JsonObject payload = new JsonObject();
        payload.addProperty("error", error);
        return payload;
    }

    private static List<JsonObject> copy(List<JsonObject> list) {
        final List<JsonObject> copies = new ArrayList<>();
        for (JsonObject item : list) {
            copies.add(item.deepCopy());
        }
        return copies;
    }

    /** Arguments: [http port [socket port [website id]]], 0 = a free port. */
    public static void main(String[] args) throws Exception {
        final int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        final int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        final String websiteId = args.length > 2 ? args[2] : DEFAULT_WEBSITE_ID;
        final ChatStandIn standIn = start(httpPort, socketPort);
        standIn.allowWebsite(websiteId, "Acme");
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        System.out.println("Chat stand-in: website id " + websiteId + ", socket.io at " + standIn.getSocketUrl());
        System.out.println("-D" + SERVER_PROPERTY + "=" + standIn.getBaseUrl());
        Thread.currentThread().join();
    }
}
