package ua.renlalix.deepmemo.network.gdata;

import android.content.Context;

import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.xml.atom.AtomParser;
import com.google.api.client.util.Key;
import com.google.api.client.xml.XmlNamespaceDictionary;

import java.io.File;
import java.io.IOException;
import java.util.List;

import ua.renlalix.deepmemo.model.Attachment;
import ua.renlalix.deepmemo.model.Note;
import ua.renlalix.deepmemo.model.UserCredentials;
import ua.renlalix.deepmemo.network.gdata.model.Entry;

/**
 * Uploads note pictures to the user's Picasa Web Albums drop box. The stored Picasa token is a
 * "lh2" account token, sent as a ClientLogin header, and the Picasa feeds speak GData version 2.
 */
public class Picasa extends GDataClient {

    private static final String SERVICE = "lh2";

    private static final String UPLOAD_URL = "https://picasaweb.google.com/data/feed/api/user/default/albumid/default";

    public static final XmlNamespaceDictionary DICTIONARY = new XmlNamespaceDictionary()
            .set("", "http://www.w3.org/2005/Atom")
            .set("app", "http://www.w3.org/2007/app")
            .set("exif", "http://schemas.google.com/photos/exif/2007")
            .set("gd", "http://schemas.google.com/g/2005")
            .set("gphoto", "http://schemas.google.com/photos/2007")
            .set("media", "http://search.yahoo.com/mrss/")
            .set("openSearch", "http://a9.com/-/spec/opensearch/1.1/");

    /**
     * The entry Picasa returns for an uploaded photo; content src is the image itself.
     */
    public static class PhotoEntry extends Entry {
        @Key
        public Content content;
    }

    public static class Content {
        @Key("@src")
        public String src;
    }

    private Context mContext;

    public Picasa(Context context) {
        super(null, SERVICE);
        mContext = context;
    }

    /**
     * Uploads every "image" or "paint" attachment whose file exists and sets its picasaUrl to the
     * uploaded image (or its web page when the reply has no content src). The first failure stops
     * the loop and is thrown.
     */
    public void saveNoteImages(Note note) throws IOException {
        UserCredentials credentials = new UserCredentials(mContext.getApplicationContext());
        clientlogin(credentials.getPicasaToken());
        AtomParser parser = new AtomParser(DICTIONARY);

        List<Attachment> attachments = note.getAttachments();
        if (attachments == null) {
            return;
        }
        for (Attachment attachment : attachments) {
            String type = attachment.getType();
            if (type == null || !(type.contains("image") || type.contains("paint"))) {
                continue;
            }
            File file = new File(attachment.getFilePath());
            if (!file.exists()) {
                continue;
            }
            MediaType mediaType = MediaType.fromFileName(file.getName());
            String contentType = mediaType != null ? mediaType.getMimeType() : "image/jpeg";

            HttpRequest req = getTransport().createRequestFactory().buildPostRequest(
                    new GenericUrl(UPLOAD_URL), new FileContent(contentType, file));
            addDefaultHeders(req);
            req.getHeaders().put("GData-Version", "2");
            req.getHeaders().put("Slug", file.getName());
            req.addParser(parser);
            PhotoEntry photo = req.execute().parseAs(PhotoEntry.class);

            attachment.setPicasaUrl(photo.content != null && photo.content.src != null
                    ? photo.content.src : photo.getAlternateLink());
        }
    }
}
