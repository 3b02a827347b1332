/*
 * Keeps each uploaded image in an in-memory list whose 1-based position serves as its photo id in
 * both the upload's Atom entry and its media URL, so ids start again at 1 after POST /stub/reset,
 * and a media GET for an id past the list's end falls through to 404.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for picasaweb.google.com, the Picasa Web Albums GData feed: POST of an image (its
 * bytes, Content-Type image/*, Slug as title) to /data/feed/api/user/default/albumid/default
 * stores a photo in the drop box and answers its Atom entry, whose content src serves the image
 * back (GET /data/media/api/user/default/albumid/default/photoid/ID). Uploads need an auth token.
 * For tests: GET /stub/photos lists the stored photos; POST /stub/reset forgets them.
 */
class PicasaHandler implements HttpHandler {

    private static final String ALBUM = "/data/feed/api/user/default/albumid/default";
    private static final String MEDIA = "/data/media/api/user/default/albumid/default/photoid/";

    private static final class Photo {
        String title;
        String type;
        byte[] content;
    }

    private final List<Photo> mPhotos = new ArrayList<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/stub/photos") && method.equals("GET")) {
            JsonArray list = new JsonArray();
            for (int i = 0; i < mPhotos.size(); i++) {
                JsonObject json = new JsonObject();
                json.addProperty("title", mPhotos.get(i).title);
                json.addProperty("type", mPhotos.get(i).type);
                json.addProperty("size", mPhotos.get(i).content.length);
                json.addProperty("url", "https://picasaweb.google.com" + MEDIA + (i + 1));
                list.add(json);
            }
            Http.send(exchange, 200, "application/json", list.toString());
        } else if (path.equals("/stub/reset") && method.equals("POST")) {
            mPhotos.clear();
            Http.send(exchange, 200, "application/json", "{}");
        } else if (path.startsWith(MEDIA) && method.equals("GET") && path.substring(MEDIA.length()).matches("\\d+")
                && Integer.parseInt(path.substring(MEDIA.length())) <= mPhotos.size()) {
            Photo photo = mPhotos.get(Integer.parseInt(path.substring(MEDIA.length())) - 1);
            exchange.getResponseHeaders().set("Content-Type", photo.type);
            exchange.sendResponseHeaders(200, photo.content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(photo.content);
            }
        } else if (path.equals(ALBUM) && method.equals("POST")) {
            if (!Http.authorized(exchange)) {
                return;
            }
            Photo photo = new Photo();
            photo.type = exchange.getRequestHeaders().getFirst("Content-Type");
            photo.content = Http.body(exchange);
            String slug = exchange.getRequestHeaders().getFirst("Slug");
            photo.title = slug != null ? slug : "photo";
            if (photo.type == null || !photo.type.startsWith("image/") || photo.content.length == 0) {
                Http.send(exchange, 400, "text/plain", "Expected an image");
                return;
            }
            mPhotos.add(photo);
            String id = String.valueOf(mPhotos.size());
            String self = "https://picasaweb.google.com/data/entry/api/user/default/albumid/default/photoid/" + id;
            // The entry carries only the id, title, content, links and the gphoto id and size,
            // whereas Picasa's own entries also carry elements such as Atom's required updated
            // timestamp.
            Http.send(exchange, 201, "application/atom+xml", "<entry xmlns=\"http://www.w3.org/2005/Atom\""
                    + " xmlns:gphoto=\"http://schemas.google.com/photos/2007\"><id>" + self + "</id>"
                    + "<title>" + Http.esc(photo.title) + "</title>"
                    + "<content type=\"" + Http.esc(photo.type) + "\" src=\"https://picasaweb.google.com" + MEDIA + id + "\"/>"
                    + "<link rel=\"alternate\" type=\"text/html\" href=\"https://picasaweb.google.com/lh/photo/" + id + "\"/>"
                    + "<link rel=\"self\" type=\"application/atom+xml\" href=\"" + self + "\"/>"
                    + "<link rel=\"edit\" type=\"application/atom+xml\" href=\"" + self + "\"/>"
                    + "<gphoto:id>" + id + "</gphoto:id><gphoto:size>" + photo.content.length + "</gphoto:size></entry>");
        } else {
            Http.send(exchange, 404, "text/plain", "Not found: " + method + " " + path);
        }
    }
}
