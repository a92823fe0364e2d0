/*
 * Part of the stand-in for the chat back end, which can't be had here (tests and the example run
 * against it on 127.0.0.1). This file is its HTTP side: website settings, solid PNG avatars,
 * signed uploads (PUT) and the files, GIFs and audio it hands out (GET).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class HttpSide implements HttpHandler {

    private final ChatStandIn standIn;

    HttpSide(ChatStandIn standIn) {
        this.standIn = standIn;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // e.g. "settings/website/{id}/" -> ["settings", "website", "{id}"]
            final String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            final String[] parts = path.split("/");
            final String method = exchange.getRequestMethod();
            if (method.equals("PUT") && parts[0].equals("upload") && parts.length == 3) {
                upload(exchange, parts[1]);
            } else if (!method.equals("GET")) {
                reply(exchange, 405, "text/plain", new byte[0]);
            } else if (path.startsWith("settings/website/") && parts.length == 3) {
                final String settings;
                synchronized (standIn) {
                    settings = standIn.websites.containsKey(parts[2]) ? standIn.websites.get(parts[2]).toString() : null;
                }
                if (settings != null) {
                    reply(exchange, 200, "application/json; charset=utf-8", settings.getBytes(StandardCharsets.UTF_8));
                } else {
                    notFound(exchange);
                }
            } else if (path.startsWith("avatar/website/") && parts.length == 4) {
                final boolean known;
                synchronized (standIn) {
                    known = standIn.websites.containsKey(parts[2]);
                }
                if (known) {
                    reply(exchange, 200, "image/png", Media.png(Media.WEBSITE_COLOR, Integer.parseInt(parts[3])));
                } else {
                    notFound(exchange);
                }
            } else if (path.startsWith("avatar/operator/") && parts.length == 4) {
                reply(exchange, 200, "image/png", Media.png(Media.OPERATOR_COLOR, Integer.parseInt(parts[3])));
            } else if (parts[0].equals("files") && parts.length == 3) {
                final ChatStandIn.StoredFile file;
                synchronized (standIn) {
                    file = standIn.files.get(parts[1]);
                }
                if (file != null) {
                    reply(exchange, 200, file.type, file.bytes);
                } else {
                    notFound(exchange);
                }
            } else if (path.startsWith("media/gif/") && parts.length == 3
                    && standIn.media.gifs.containsKey(parts[2].replaceFirst("\\.gif$", ""))) {
                reply(exchange, 200, Media.GIF_TYPE, standIn.media.gifs.get(parts[2].replaceFirst("\\.gif$", "")));
            } else if (path.equals("media/audio/" + Media.AUDIO_NAME + ".wav")) {
                reply(exchange, 200, Media.AUDIO_TYPE, standIn.media.audio);
            } else {
                notFound(exchange);
            }
        } catch (NumberFormatException e) {
            reply(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Stores the body under a key handed out by bucket:url:upload:generate (once). */
    private void upload(HttpExchange exchange, String key) throws IOException {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
        }
        final boolean signed;
        synchronized (standIn) {
            final String declaredType = standIn.signedUploads.remove(key);
            signed = declaredType != null;
            if (signed) {
                final String type = exchange.getRequestHeaders().getFirst("Content-Type");
                standIn.files.put(key, new ChatStandIn.StoredFile(type != null ? type : declaredType, body.toByteArray()));
                standIn.uploads.add(standIn.getBaseUrl() + "files" + exchange.getRequestURI().getRawPath().substring("/upload".length()));
                standIn.changed();
            }
        }
        reply(exchange, signed ? 200 : 403, "text/plain", new byte[0]);
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // -1: no body (0 would mean chunked)
        exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
