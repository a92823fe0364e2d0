/*
 * Builds the event that sends a chat message, either from new content or re-sent from an existing
 * Message. Both paths fill type, timestamp and fingerprint before calling sign. The signature is
 * an HMAC-SHA256 over the website id, the fingerprint and the type key, hex-encoded and prefixed
 * with the app name. getContent and getType expose what was sent.
 */
package im.crisp.client.internal.payload;

import com.google.gson.annotations.SerializedName;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import im.crisp.client.internal.base.BaseEvent;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.model.Message;
import im.crisp.client.internal.model.Message.MessageOrigin;
import im.crisp.client.internal.model.Message.MessageType;
import im.crisp.client.internal.util.Utils;

public final class MessageSend extends BaseEvent {

    public static final String EVENT = "message:send";

    private static final String SECRET_KEY = "YOUR_HMAC_SECRET_KEY";

    private static final String APP_NAME = "crisp-sdk-android";

    private static final String HMAC_ALGORITHM = "HmacSHA256";

    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    @SerializedName("origin")
    private final MessageOrigin origin;

    @SerializedName("type")
    private final MessageType type;

    @SerializedName("content")
    private final MessageContent content;

    @SerializedName("timestamp")
    private final Date timestamp;

    @SerializedName("fingerprint")
    private final long fingerprint;

    @SerializedName("signature")
    private final String signature;

    private MessageSend(MessageOrigin origin, MessageContent content, String websiteId) {
        super();

        this.event = EVENT;
        this.origin = origin;
        this.content = content;
        // The type is looked up from the content's runtime class in CLASS_TO_TYPE. It must be set
        // before sign, which reads type.getKey().
        this.type = MessageType.CLASS_TO_TYPE.get(content.getClass());
        this.timestamp = new Date();
        // The fingerprint must be assigned before sign, because it is part of the signed input.
        this.fingerprint = Utils.createUniqueId(this.timestamp);
        this.signature = sign(websiteId);
    }

    public static MessageSend create(MessageContent content, String websiteId) {
        return new MessageSend(new MessageOrigin(MessageOrigin.Origin.CHAT), content, websiteId);
    }

    private MessageSend(Message message, String websiteId) {
        super();

        this.event = EVENT;
        this.origin = message.getOrigin();
        this.content = message.getContent();
        this.type = message.getType();
        this.timestamp = message.getTimestamp();
        // Re-sending keeps the stored message's id as the fingerprint and its original timestamp,
        // instead of generating new ones.
        this.fingerprint = message.getId();
        this.signature = sign(websiteId);
    }

    public static MessageSend fromMessage(Message message, String websiteId) {
        return new MessageSend(message, websiteId);
    }

    private String sign(String websiteId) {
        // For website id w1, fingerprint 42 and type key k, the signed input is [w1|42|k].
        String input = "[" + websiteId + "|" + fingerprint + "|" + type.getKey() + "]";
        String output = input;

        try {
            Mac hmacInstance = Mac.getInstance(HMAC_ALGORITHM);
            SecretKeySpec secretKeySpec =
                    new SecretKeySpec(SECRET_KEY.getBytes(), HMAC_ALGORITHM);
            hmacInstance.init(secretKeySpec);

            output = toHex(hmacInstance.doFinal(input.getBytes()));
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }
        return APP_NAME + ":" + output;
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first. The & 0xFF maps negative
     * bytes to 0..255; for byte 0xAB, v = 171, 171 >>> 4 = 10 gives 'a', and 171 & 0x0F = 11 gives
     * 'b'.
     */
    private static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_CHARS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(hexChars);
    }

    public MessageContent getContent() {
        return content;
    }

    public MessageType getType() {
        return type;
    }

}
