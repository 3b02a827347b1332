package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for docs.google.com, the Documents List GData feed (Atom), keeping folders, documents
 * and files in memory:
 * <ul>
 * <li>GET /feeds/default/private/full (root), .../-/folder?title= (folders by title),
 * .../folder:ID/contents/-/folder?title= (sub-folders by title); GET/DELETE of an entry.</li>
 * <li>POST /feeds/default/private/full or .../folder:ID/contents: an Atom entry (a folder when it
 * carries the folder kind category, else an empty document) or multipart/related (Atom entry, then
 * the document's content).</li>
 * <li>POST /feeds/default/private/full?ocr=true: an image becomes a document holding the image and
 * the text found in it: a JPEG comment or PNG text chunk, else a line naming the upload.</li>
 * <li>Resumable uploads: POST to a folder's resumable-create-media link opens a session (Location),
 * PUT there sends the bytes. Unless convert=false, an .ods becomes a spreadsheet of the
 * spreadsheets.google.com stand-in.</li>
 * <li>GET /feeds/download/documents/Export?docID=ID&exportFormat=txt|html.</li>
 * </ul>
 * Every feed request needs an auth token (the upload session URL is its own authorization). For
 * tests: GET /stub/docs lists every item with its folder path; POST /stub/reset forgets them.
 */
class DocsHandler implements HttpHandler {

    private static final String BASE = "https://docs.google.com/feeds/default/private/full";
    private static final String UPLOAD = "https://docs.google.com/feeds/upload/create-session/default/private/full";
    private static final String KIND = "http://schemas.google.com/g/2005#kind";
    private static final String DOCS = "http://schemas.google.com/docs/2007";
    private static final String ATOM = "http://www.w3.org/2005/Atom";
    private static final String ODS = "application/vnd.oasis.opendocument.spreadsheet";

    private static final Pattern ITEM = Pattern.compile(
            "/feeds/(default|upload/create-session/default)/private/full(?:/(\\w+):(\\w+))?(/contents)?(/-/folder)?");

    private static final class Item {
        String id;
        String kind;
        String title;
        String parent;
        String contentType;
        byte[] content = new byte[0];
        /** Plain-text lines of a document: its export as text, after the title. */
        String text;
        String sheetKey;
    }

    private static final class Session {
        String parent;
        String title;
        String contentType;
        long length;
        boolean convert;
    }

    private final SpreadsheetsHandler mSpreadsheets;
    private final Map<String, Item> mItems = new LinkedHashMap<>();
    private final Map<String, Session> mSessions = new HashMap<>();
    private int mNextId = 1;

    DocsHandler(SpreadsheetsHandler spreadsheets) {
        mSpreadsheets = spreadsheets;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = Http.query(exchange);
        if (path.startsWith("/stub/")) {
            stub(exchange, path, method);
            return;
        }
        Matcher m = ITEM.matcher(path);
        boolean upload = m.matches() && m.group(1).startsWith("upload");
        // The whole file must arrive in one PUT. The session is removed here, and a size mismatch
        // gives 400. Google's resumable protocol also accepts chunks sent with Content-Range and
        // answers 308 until the last chunk arrives.
        if (upload && method.equals("PUT") && mSessions.containsKey(query.get("upload_id"))) {
            finishUpload(exchange, mSessions.remove(query.get("upload_id")));
            return;
        }
        if (!Http.authorized(exchange)) {
            return;
        }
        Item target = m.matches() && m.group(3) != null ? mItems.get(m.group(3)) : null;
        if (path.equals("/feeds/download/documents/Export") && method.equals("GET")) {
            export(exchange, mItems.get(query.get("docID")), query.get("exportFormat"));
        } else if (!m.matches() || (m.group(3) != null && (target == null || !target.kind.equals(m.group(2))))) {
            Http.send(exchange, 404, "text/plain", "Not found: " + method + " " + path);
        } else if (m.group(5) != null && method.equals("GET")) {
            StringBuilder feed = new StringBuilder("<feed xmlns=\"" + ATOM + "\"><title>Folders</title>");
            for (Item item : mItems.values()) {
                if (item.kind.equals("folder") && item.title.equals(query.get("title"))
                        && (target == null || target.id.equals(item.parent))) {
                    feed.append(entry(item, false));
                }
            }
            Http.send(exchange, 200, "application/atom+xml", feed.append("</feed>").toString());
        } else if (upload && method.equals("POST")) {
            startUpload(exchange, target, query);
        } else if (!upload && method.equals("POST") && (target == null || m.group(4) != null)) {
            create(exchange, target, query);
        } else if (!upload && method.equals("GET") && target == null) {
            StringBuilder feed = new StringBuilder("<feed xmlns=\"" + ATOM + "\"><title>Documents</title>");
            for (Item item : mItems.values()) {
                if (item.parent == null) {
                    feed.append(entry(item, false));
                }
            }
            Http.send(exchange, 200, "application/atom+xml", feed.append("</feed>").toString());
        } else if (!upload && method.equals("GET") && m.group(4) == null) {
            Http.send(exchange, 200, "application/atom+xml", entry(target, true));
        } else if (!upload && method.equals("DELETE") && m.group(4) == null) {
            mItems.values().removeIf(item -> item == target || target.id.equals(item.parent));
            Http.send(exchange, 200, "text/plain", "");
        } else {
            Http.send(exchange, 405, "text/plain", "Not allowed: " + method + " " + path);
        }
    }

    private void create(HttpExchange exchange, Item folder, Map<String, String> query) throws IOException {
        byte[] body = Http.body(exchange);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Item item = new Item();
        item.parent = folder == null ? null : folder.id;
        if ("true".equals(query.get("ocr"))) {
            String slug = exchange.getRequestHeaders().getFirst("Slug");
            item.kind = "document";
            item.title = slug != null ? slug : "Untitled";
            item.contentType = type;
            item.content = body;
            item.text = "[image: " + item.title + "]\n" + ocr(body, item.title);
        } else if (type != null && type.toLowerCase().startsWith("multipart/related")) {
            List<Http.Part> parts = Http.multipart(exchange, body);
            if (parts.size() < 2) {
                Http.send(exchange, 400, "text/plain", "Expected an Atom entry and the content");
                return;
            }
            readEntry(item, parts.get(0).content);
            item.kind = "document";
            item.contentType = parts.get(1).contentType;
            item.content = parts.get(1).content;
            String content = new String(item.content, StandardCharsets.UTF_8);
            item.text = item.contentType != null && item.contentType.startsWith("text/html") ? htmlText(content) : content;
        } else {
            readEntry(item, body);
            if (item.kind == null) {
                item.kind = "document";
                item.text = "";
            }
        }
        add(item);
        Http.send(exchange, 201, "application/atom+xml", entry(item, true));
    }

    /** Title and kind (folder or none) of an Atom entry. */
    private static void readEntry(Item item, byte[] atom) throws IOException {
        Document doc = Http.xml(atom);
        item.title = Http.text(doc, ATOM, "title");
        NodeList categories = doc.getElementsByTagNameNS(ATOM, "category");
        for (int i = 0; i < categories.getLength(); i++) {
            Element category = (Element) categories.item(i);
            if (category.getAttribute("scheme").equals(KIND) && category.getAttribute("term").equals(DOCS + "#folder")) {
                item.kind = "folder";
            }
        }
        if (item.title == null || item.title.isEmpty()) {
            item.title = "Untitled";
        }
    }

    private void startUpload(HttpExchange exchange, Item folder, Map<String, String> query) throws IOException {
        Session session = new Session();
        Item meta = new Item();
        readEntry(meta, Http.body(exchange));
        String slug = exchange.getRequestHeaders().getFirst("Slug");
        String length = exchange.getRequestHeaders().getFirst("X-Upload-Content-Length");
        session.parent = folder == null ? null : folder.id;
        session.title = slug != null ? slug : meta.title;
        session.contentType = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
        session.length = length == null ? -1 : Long.parseLong(length.trim());
        session.convert = !"false".equals(query.get("convert"));
        String id = String.valueOf(mNextId++);
        mSessions.put(id, session);
        String scheme = exchange instanceof HttpsExchange ? "https" : "http";
        String path = exchange.getRequestURI().getRawPath();
        exchange.getResponseHeaders().set("Location", scheme + "://docs.google.com" + path + "?upload_id=" + id);
        Http.send(exchange, 200, "text/plain", "");
    }

    private void finishUpload(HttpExchange exchange, Session session) throws IOException {
        byte[] body = Http.body(exchange);
        if (session.length >= 0 && body.length != session.length) {
            Http.send(exchange, 400, "text/plain", "Declared " + session.length + " bytes, got " + body.length);
            return;
        }
        Item item = new Item();
        item.parent = session.parent;
        item.title = session.title;
        item.contentType = session.contentType;
        item.content = body;
        // Only the .ods content type is converted here. Google also converts other spreadsheet and
        // document formats, which this stub keeps as plain files.
        if (session.convert && ODS.equals(session.contentType)) {
            item.kind = "spreadsheet";
            item.sheetKey = mSpreadsheets.create(item.title, body);
        } else {
            item.kind = "file";
        }
        add(item);
        Http.send(exchange, 201, "application/atom+xml", entry(item, true));
    }

    private void add(Item item) {
        item.id = item.kind.substring(0, 1) + mNextId++;
        mItems.put(item.id, item);
    }

    private void export(HttpExchange exchange, Item item, String format) throws IOException {
        if (item == null || item.text == null) {
            Http.send(exchange, 404, "text/plain", "No such document");
        } else if ("txt".equals(format)) {
            Http.send(exchange, 200, "text/plain", item.title + "\r\n\r\n" + item.text.replace("\n", "\r\n"));
        } else if ("html".equals(format)) {
            Http.send(exchange, 200, "text/html", "<html><head><title>" + Http.esc(item.title) + "</title></head><body><p>"
                    + Http.esc(item.text).replace("\n", "</p><p>") + "</p></body></html>");
        } else {
            Http.send(exchange, 400, "text/plain", "Unsupported export format: " + format);
        }
    }

    /**
     * The text an OCR pass finds in the image: its JPEG comment (COM segment) or PNG text chunk
     * (tEXt: keyword, NUL, text). An image carrying neither gives a line naming the upload.
     */
    static String ocr(byte[] image, String title) {
        // Google's OCR recognises text drawn in the image. This stub reads only text already
        // embedded in the file's metadata. An image whose text is only drawn gives the fallback
        // line.
        if (image.length > 4 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8) {
            int i = 2;
            while (i + 4 <= image.length && (image[i] & 0xff) == 0xff) {
                int marker = image[i + 1] & 0xff;
                int length = ((image[i + 2] & 0xff) << 8) | (image[i + 3] & 0xff);
                if (marker == 0xfe && i + 2 + length <= image.length) {
                    return new String(image, i + 4, length - 2, StandardCharsets.UTF_8).trim();
                }
                if (marker == 0xda || marker == 0xd9) {
                    break;
                }
                i += 2 + length;
            }
        } else if (image.length > 8 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G') {
            int i = 8;
            while (i + 8 <= image.length) {
                int length = ((image[i] & 0xff) << 24) | ((image[i + 1] & 0xff) << 16) | ((image[i + 2] & 0xff) << 8) | (image[i + 3] & 0xff);
                String type = new String(image, i + 4, 4, StandardCharsets.ISO_8859_1);
                if (type.equals("tEXt") && i + 8 + length <= image.length) {
                    String chunk = new String(image, i + 8, length, StandardCharsets.ISO_8859_1);
                    return chunk.substring(chunk.indexOf('\0') + 1).trim();
                }
                i += 12 + length;
            }
        }
        return "No text found in " + title + " (" + image.length + " bytes)";
    }

    private static String htmlText(String html) {
        return html.replaceAll("(?i)<br\\s*/?>|</br>|</p>|</h\\d>|</div>", "\n").replaceAll("<[^>]*>", "")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&nbsp;", " ")
                .replace("&amp;", "&").replaceAll("\n{2,}", "\n").trim();
    }

    private String entry(Item item, boolean root) {
        String self = BASE + "/" + item.kind + "%3A" + item.id;
        StringBuilder entry = new StringBuilder("<entry" + (root ? " xmlns=\"" + ATOM + "\"" : "") + ">");
        entry.append("<id>https://docs.google.com/feeds/id/").append(item.kind).append("%3A").append(item.id).append("</id>")
                .append("<title>").append(Http.esc(item.title)).append("</title>")
                .append("<category scheme=\"").append(KIND).append("\" term=\"").append(DOCS).append('#')
                .append(item.kind).append("\" label=\"").append(item.kind).append("\"/>")
                .append("<link rel=\"alternate\" type=\"text/html\" href=\"https://docs.google.com/")
                .append(item.kind).append("/d/").append(item.id).append("/edit\"/>")
                .append("<link rel=\"self\" type=\"application/atom+xml\" href=\"").append(self).append("\"/>")
                .append("<link rel=\"edit\" type=\"application/atom+xml\" href=\"").append(self).append("\"/>");
        if (item.kind.equals("folder")) {
            entry.append("<link rel=\"http://schemas.google.com/g/2005#resumable-create-media\" type=\"application/atom+xml\" href=\"")
                    .append(UPLOAD).append("/folder%3A").append(item.id).append("/contents\"/>");
        }
        if (item.sheetKey != null) {
            entry.append("<link rel=\"http://schemas.google.com/spreadsheets/2006#worksheetsfeed\" type=\"application/atom+xml\" href=\"")
                    .append(SpreadsheetsHandler.worksheetsFeed(item.sheetKey)).append("\"/>");
        }
        if (item.parent != null) {
            entry.append("<link rel=\"").append(DOCS).append("#parent\" type=\"application/atom+xml\" href=\"")
                    .append(BASE).append("/folder%3A").append(item.parent).append("\"/>");
        }
        return entry.append("</entry>").toString();
    }

    private String folderPath(String id) {
        Item folder = id == null ? null : mItems.get(id);
        return folder == null ? "" : folderPath(folder.parent) + (folder.parent == null ? "" : "/") + folder.title;
    }

    private void stub(HttpExchange exchange, String path, String method) throws IOException {
        if (path.equals("/stub/docs") && method.equals("GET")) {
            JsonArray list = new JsonArray();
            for (Item item : mItems.values()) {
                JsonObject json = new JsonObject();
                json.addProperty("kind", item.kind);
                json.addProperty("title", item.title);
                json.addProperty("folder", folderPath(item.parent));
                json.addProperty("contentType", item.contentType);
                json.addProperty("size", item.content.length);
                json.addProperty("text", item.text);
                list.add(json);
            }
            Http.send(exchange, 200, "application/json", list.toString());
        } else if (path.equals("/stub/reset") && method.equals("POST")) {
            mItems.clear();
            mSessions.clear();
            Http.send(exchange, 200, "application/json", "{}");
        } else {
            Http.send(exchange, 404, "text/plain", "Not found: " + method + " " + path);
        }
    }
}
