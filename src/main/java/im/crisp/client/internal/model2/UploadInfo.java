/*
 * Gson model of a generated upload URL payload: it carries the upload id, a size-limit policy and
 * the resource and signed URLs, with the nested JSON objects mapped to the Policy and UploadUrls
 * classes. The getters hide those nested objects and turn a missing one into 0 or null.
 */
package im.crisp.client.internal.model2;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.base.ChannelPayload;

import java.net.URL;

public class UploadInfo extends ChannelPayload {

    public static final String UPLOAD_CHANNEL = "bucket:url:upload:generated";

    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("from")
    private String from;
    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("type")
    private String type;
    @SerializedName("id")
    private String uploadId;
    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("identifier")
    private String identifier;
    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("policy")
    private Policy policy;
    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("url")
    private UploadUrls urls;

    /**
     * Private no-arg constructor used by Gson, which sets the channel on every parsed instance.
     */
    private UploadInfo() {
        channel = UPLOAD_CHANNEL;
    }

    public final String getUploadId() {
        return uploadId;
    }

    public final int getSizeLimit() {
        // 0 stands both for a missing policy and for a policy without size_limit, since an absent
        // int field stays 0.
        return policy != null ? policy.sizeLimit : 0;
    }

    @Nullable
    public final URL getResourceUrl() {
        return urls != null ? urls.resource : null;
    }

    @Nullable
    public final URL getSignedUrl() {
        return urls != null ? urls.signed : null;
    }

    public final boolean hasSignedUrl() {
        return getSignedUrl() != null;
    }

    private static final class Policy {
        @SerializedName("size_limit")
        private int sizeLimit;
    }

    private static final class UploadUrls {
        @SerializedName("resource")
        private URL resource;
        @SerializedName("signed")
        private URL signed;
    }

}
