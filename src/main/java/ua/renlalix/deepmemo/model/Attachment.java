/*
 * Describes one file attached to a note: its local path, content URI and MIME type, its local and
 * server row ids and two remote URLs. It is built empty, from a row id, or from a URI whose path
 * and type are resolved through the content resolver and MediaStore or through MediaUtils. It is
 * Parcelable, and the private Parcel constructor reads fields in the same order writeToParcel
 * writes them.
 */
package ua.renlalix.deepmemo.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import ua.renlalix.deepmemo.ui.controller.MediaUtils;

public class Attachment implements Parcelable {
    /**
     * Id of the local database row; serverId below is the id held by the server.
     */
    private long dbId;
    private long serverId;
    private String type;
    private String filePath;
    private Uri uri;
    private String url;
    private String picasaUrl;

    public Attachment() {
    }

    /**
     * Holds only the id, for looking the row up.
     */
    public Attachment(long dbId) {
        setDbId(dbId);
    }

    /**
     * For streams shared from other apps. The type comes from the content resolver, or from the
     * file extension when the resolver does not know it; it stays null when neither does.
     */
    public Attachment(Uri uri, Context context) {
        setUri(uri);
        // The path is resolved before the type, and both come from the same URI.
        setFilePath(getPathFromUri(uri, context));
        String type = context.getContentResolver().getType(uri);
        if (type == null) {
            // Falls back to the extension found in the URI string itself.
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        setType(type);
    }

    /**
     * The type stays null when the file extension is unknown.
     */
    public Attachment(Uri uri, MediaUtils mediaUtils) {
        setUri(uri);
        setType(mediaUtils.getMimeTypeFromUri(uri));
        setFilePath(mediaUtils.getRealPathFromURI(uri));
    }

    /**
     * The read order must match writeToParcel exactly, or every later field gets the wrong value.
     */
    private Attachment(Parcel source) {
        dbId = source.readLong();
        serverId = source.readLong();
        type = source.readString();
        filePath = source.readString();
        // The Uri is read with its own class loader so the parcel can rebuild it.
        uri = source.readParcelable(Uri.class.getClassLoader());
        url = source.readString();
        picasaUrl = source.readString();
    }

    /**
     * File URIs give their path; other URIs are looked up through the MediaStore DATA column,
     * falling back to the URI's own path when that column has nothing.
     */
    private static String getPathFromUri(Uri uri, Context context) {
        String path = null;
        // File URIs skip the query and take their path directly from the URI below.
        if (!"file".equals(uri.getScheme())) {
            Cursor c = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (c != null) {
                int index = c.getColumnIndex(MediaStore.MediaColumns.DATA);
                // The index check covers providers without a DATA column, and moveToFirst is false
                // when the query returns no rows.
                if (index >= 0 && c.moveToFirst()) {
                    path = c.getString(index);
                }
                // Closed whether or not a path was found.
                c.close();
            }
        }
        if (path == null) {
            path = uri.getPath();
        }
        return path;
    }

    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPicasaUrl() {
        return picasaUrl;
    }

    public void setPicasaUrl(String picasaUrl) {
        this.picasaUrl = picasaUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(dbId);
        dest.writeLong(serverId);
        dest.writeString(type);
        dest.writeString(filePath);
        dest.writeParcelable(uri, flags);
        dest.writeString(url);
        dest.writeString(picasaUrl);
    }

    public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {

        public Attachment createFromParcel(Parcel p) {
            return new Attachment(p);
        }

        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };
}
