/*
 * Maps the file extensions the app uploads to their MIME types. fromFileName takes the text after
 * the last dot, lowercases it and scans the constants in declaration order, returning the first
 * whose extension list contains it. Because no extension is listed under two constants, the order
 * does not change the result; callers must handle null for unknown or missing extensions.
 */
package ua.renlalix.deepmemo.network.gdata;

import java.util.Locale;

/**
 * MIME types of the files the app uploads, looked up by file extension.
 */
public enum MediaType {
    JPEG("image/jpeg", "jpg", "jpeg", "jpe"),
    PNG("image/png", "png"),
    GIF("image/gif", "gif"),
    BMP("image/bmp", "bmp"),
    AUDIO_3GPP("audio/3gpp", "3ga"),
    AMR("audio/amr", "amr"),
    MP3("audio/mpeg", "mp3"),
    OGG("audio/ogg", "ogg", "oga"),
    WAV("audio/x-wav", "wav"),
    M4A("audio/mp4", "m4a"),
    VIDEO_3GPP("video/3gpp", "3gp", "3gpp"),
    MP4("video/mp4", "mp4"),
    AVI("video/x-msvideo", "avi"),
    TEXT("text/plain", "txt"),
    HTML("text/html", "html", "htm"),
    CSV("text/csv", "csv"),
    RTF("application/rtf", "rtf"),
    PDF("application/pdf", "pdf"),
    DOC("application/msword", "doc"),
    DOCX("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx"),
    XLS("application/vnd.ms-excel", "xls"),
    XLSX("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx"),
    PPT("application/vnd.ms-powerpoint", "ppt", "pps"),
    PPTX("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx"),
    ODT("application/vnd.oasis.opendocument.text", "odt"),
    ODS("application/vnd.oasis.opendocument.spreadsheet", "ods"),
    ODP("application/vnd.oasis.opendocument.presentation", "odp"),
    ZIP("application/zip", "zip");

    private final String mimeType;
    private final String[] extensions;

    private MediaType(String mimeType, String... extensions) {
        this.mimeType = mimeType;
        this.extensions = extensions;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * Matches the text after the last dot, ignoring case. Returns null for a name without an
     * extension or with an unknown one.
     */
    public static MediaType fromFileName(String fileName) {
        // Uses the last dot, so "trip.photo.JPG" gives "JPG". A name ending in a dot gives an
        // empty extension, which matches nothing and returns null.
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        // Locale.US keeps lowercasing stable, because under a Turkish locale "GIF" would become
        // "gıf" with a dotless i and fail to match.
        String extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
        // Linear scan over all constants; values() returns a fresh array on each call.
        for (MediaType type : values()) {
            for (String ext : type.extensions) {
                if (ext.equals(extension)) {
                    return type;
                }
            }
        }
        return null;
    }
}
