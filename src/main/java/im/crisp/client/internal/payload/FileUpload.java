/*
 * Describes a file the visitor picked for upload. fromUri reads its display name, MIME type and
 * byte size from the content resolver, and the JSON form asks the server to generate an upload URL
 * for it. The transient uri, size and url stay out of that JSON. The custom Java serialization
 * keeps them, so a pending upload can be stored and restored, and setUrl later records the URL
 * received for it.
 */
package im.crisp.client.internal.payload;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;

import im.crisp.client.internal.base.BaseEvent;
import im.crisp.client.internal.json.GsonProvider;

public final class FileUpload extends BaseEvent implements Serializable {

    public static final String EVENT = "bucket:url:upload:generate";

    /**
     * Set in the constructor to the current time in milliseconds, written as a decimal string.
     */
    @SerializedName("id")
    @NonNull
    private String id;

    @SerializedName("from")
    @NonNull
    private String sender = "visitor";

    @SerializedName("file")
    @NonNull
    private FileMeta file;

    /**
     * Being transient keeps uri, size and url out of the Gson payload. writeObject and readObject
     * store them explicitly for Java serialization.
     */
    @NonNull
    private transient Uri uri;

    private transient int size;

    @Nullable
    private transient URL url;

    /**
     * Private, so instances come only from fromUri with values read from the content provider.
     */
    private FileUpload(@NonNull Uri uri, @NonNull String name,
                       @NonNull String type, int size) {
        super();

        event = EVENT;
        file = new FileMeta(name, type);
        id = Long.toString(new Date().getTime());
        this.uri = uri;
        this.size = size;
    }

    @Nullable
    public static FileUpload fromUri(@NonNull Context context, @NonNull Uri fileUri) {
        Log.d("UPLOAD", fileUri.toString());

        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = {
                OpenableColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE,
                OpenableColumns.SIZE,
        };

        // The projection limits the query to the three columns read below.
        Cursor cursor = contentResolver.query(fileUri, projection, null, null, null);
        if (cursor != null) {
            try {
                // Only a result with exactly one row is accepted. Zero or several rows fall
                // through to the null return.
                if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                    String name = cursor.getString(
                            cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                    String type = cursor.getString(
                            cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));
                    // The size in bytes, read as an int.
                    int size = cursor.getInt(
                            cursor.getColumnIndexOrThrow(OpenableColumns.SIZE));
                    Log.d(
                        "UPLOAD",
                        "(name: " + name +
                                ", mimeType: " + type +
                                ", size: " + (size / 1000f / 1000f) + "MB)"
                    );

                    return new FileUpload(fileUri, name, type, size);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                // Closing in finally releases the cursor on every path, including the early return
                // of a new FileUpload.
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Writes the fields in a fixed order, and readObject must read them back in that same order.
     * defaultWriteObject is not called, so only these values are stored. FileMeta is written as a
     * Gson JSON string, and the Uri as its string form.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeUTF(GsonProvider.getGson().toJson(file));
        oos.writeUTF(sender);
        oos.writeUTF(id);
        oos.writeInt(size);
        oos.writeUTF(uri.toString());
        // url may still be null before setUrl is called. writeObject records the null and
        // readObject restores it.
        oos.writeObject(url);
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException  {
        // Reads the values back in exactly the order writeObject wrote them. Changing one side
        // without the other corrupts the restored object.
        file = GsonProvider.getGson().fromJson(ois.readUTF(), FileMeta.class);
        sender = ois.readUTF();
        id = ois.readUTF();
        size = ois.readInt();
        uri = Uri.parse(ois.readUTF());
        url = (URL)ois.readObject();
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getFileName() {
        return file.name;
    }

    public String getType() {
        return file.type;
    }

    public int getSize() {
        return size;
    }

    @NonNull
    public Uri getUri() {
        return uri;
    }

    @Nullable
    public URL getUrl() {
        return url;
    }

    public void setUrl(@NonNull URL url) {
        this.url = url;
    }

    static private final class FileMeta {

        @SerializedName("type")
        @NonNull
        private final String type;

        @SerializedName("name")
        @NonNull
        private final String name;

        private FileMeta(@NonNull String name, @NonNull String type) {
            this.name = name;
            this.type = type;
        }
    }

}
