/*
 * Part of the stand-in for the chat back end, which can't be had here (tests and the example run
 * against it on 127.0.0.1). This file is what it stores for one chat session. Every access goes
 * through ChatStandIn, under its lock.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Session {

    final String id;
    final String websiteId;
    final String tokenId;
    final String hash;
    long lastActive = System.currentTimeMillis();

    /** The conversation: visitor and operator messages in order. */
    final List<JsonObject> messages = new ArrayList<>();
    /** Operator messages sent while no client was joined, handed over on the next join. */
    final List<JsonObject> sync = new ArrayList<>();
    /** The client's own storage, kept from storage:sync:update. */
    final List<JsonObject> storageMessages = new ArrayList<>();
    JsonObject storageState = new JsonObject();

    /** Fingerprints by acknowledge event name. */
    final Map<String, List<Long>> acks = new HashMap<>();
    final List<JsonObject> composes = new ArrayList<>();

    final JsonObject data = new JsonObject();
    String email;
    String nickname;
    String phone;
    String avatar;
    JsonObject company;
    List<String> segments = new ArrayList<>();
    final List<JsonObject> events = new ArrayList<>();
    JsonObject status;

    Session(String id, String websiteId, String tokenId, String hash) {
        this.id = id;
        this.websiteId = websiteId;
        this.tokenId = tokenId;
        this.hash = hash;
    }

    /** Replaces the message with the same fingerprint in the list, or appends it. */
    static void put(List<JsonObject> list, JsonObject message) {
        final JsonElement fingerprint = message.get("fingerprint");
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).get("fingerprint").equals(fingerprint)) {
                list.set(i, message);
                return;
            }
        }
        list.add(message);
    }

    /** The messages of every list that carry this fingerprint. */
    List<JsonObject> find(long fingerprint) {
        final List<JsonObject> found = new ArrayList<>();
        for (List<JsonObject> list : Arrays.asList(messages, sync, storageMessages)) {
            for (JsonObject message : list) {
                if (message.has("fingerprint") && message.get("fingerprint").getAsLong() == fingerprint) {
                    found.add(message);
                }
            }
        }
        return found;
    }
}
