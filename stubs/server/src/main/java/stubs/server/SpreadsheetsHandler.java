/*
 * Builds spreadsheets from uploaded .ods files and serves them as GData worksheet and cell feeds.
 * create unzips content.xml and makes one worksheet per table, with ids od1, od2 and so on. Rows
 * and columns marked as repeated are expanded, capped at 1000 each, and only non-empty cells are
 * kept. A worksheet's row and column counts grow to the furthest position used, with a minimum of
 * 1. Each cell is keyed as row shifted left 32 bits OR column, so the TreeMap orders cells by row
 * and then by column; R2C3, for example, becomes 0x200000003. A worksheet PUT can change the title
 * and size, and cells outside the new bounds are dropped. Cell POST and PUT store inputValue, and
 * an empty value removes the cell. Spreadsheet keys come from a counter (sk1, sk2, ...) that
 * /stub/reset does not restart. create and handle are both synchronized on the handler, so they
 * share mSheets safely.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for spreadsheets.google.com, the Spreadsheets GData feeds (Atom): worksheets feed
 * (GET), worksheet update (PUT to its edit link), cells feed (GET, POST a cell) and cell update
 * (PUT to its edit link). Spreadsheets come from .ods files uploaded to the Docs stand-in
 * ({@link #create}), parsed from their content.xml. Every feed request needs an auth token.
 * For tests: GET /stub/spreadsheets lists every spreadsheet with its worksheets' cells as rows (up to
 * the last row holding a value);
 * POST /stub/reset forgets them.
 */
class SpreadsheetsHandler implements HttpHandler {

    static final String BASE = "https://spreadsheets.google.com/feeds";
    private static final String GS = "http://schemas.google.com/spreadsheets/2006";
    private static final String TABLE = "urn:oasis:names:tc:opendocument:xmlns:table:1.0";
    private static final String TEXT = "urn:oasis:names:tc:opendocument:xmlns:text:1.0";
    private static final String NS = " xmlns=\"http://www.w3.org/2005/Atom\" xmlns:gs=\"" + GS + "\"";

    private static final Pattern WORKSHEETS = Pattern.compile("/feeds/worksheets/(\\w+)/private/full(?:/(\\w+))?");
    private static final Pattern CELLS = Pattern.compile("/feeds/cells/(\\w+)/(\\w+)/private/full(?:/R(\\d+)C(\\d+))?");

    private static final class Worksheet {
        String id;
        String title;
        int rows;
        int cols;
        /** "row,col" ordered by row then column -> input value. */
        final TreeMap<Long, String> cells = new TreeMap<>();
    }

    private static final class Spreadsheet {
        String title;
        final List<Worksheet> worksheets = new ArrayList<>();
    }

    private final Map<String, Spreadsheet> mSheets = new LinkedHashMap<>();
    private int mNextKey = 1;

    /** Turns an uploaded .ods into a spreadsheet; returns its key. */
    synchronized String create(String title, byte[] ods) throws IOException {
        byte[] content = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(ods))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals("content.xml")) {
                    content = zip.readAllBytes();
                }
            }
        }
        if (content == null) {
            throw new IOException("No content.xml in the spreadsheet");
        }
        Spreadsheet sheet = new Spreadsheet();
        sheet.title = title;
        NodeList tables = Http.xml(content).getElementsByTagNameNS(TABLE, "table");
        for (int t = 0; t < tables.getLength(); t++) {
            Element table = (Element) tables.item(t);
            Worksheet ws = new Worksheet();
            ws.id = "od" + (t + 1);
            ws.title = table.getAttributeNS(TABLE, "name");
            NodeList rows = table.getElementsByTagNameNS(TABLE, "table-row");
            int row = 0;
            for (int r = 0; r < rows.getLength(); r++) {
                Element rowEl = (Element) rows.item(r);
                int rowRepeat = Math.min(repeat(rowEl, "number-rows-repeated"), 1000);
                for (int rr = 0; rr < rowRepeat; rr++) {
                    row++;
                    int col = 0;
                    NodeList cells = rowEl.getElementsByTagNameNS(TABLE, "table-cell");
                    for (int c = 0; c < cells.getLength(); c++) {
                        Element cell = (Element) cells.item(c);
                        int colRepeat = Math.min(repeat(cell, "number-columns-repeated"), 1000);
                        String value = cellText(cell);
                        for (int cc = 0; cc < colRepeat; cc++) {
                            col++;
                            if (!value.isEmpty()) {
                                put(ws, row, col, value);
                            }
                        }
                    }
                }
            }
            ws.rows = Math.max(ws.rows, 1);
            ws.cols = Math.max(ws.cols, 1);
            sheet.worksheets.add(ws);
        }
        String key = "sk" + mNextKey++;
        mSheets.put(key, sheet);
        return key;
    }

    private static int repeat(Element element, String attribute) {
        String value = element.getAttributeNS(TABLE, attribute);
        return value.isEmpty() ? 1 : Integer.parseInt(value);
    }

    private static String cellText(Element cell) {
        StringBuilder text = new StringBuilder();
        NodeList paragraphs = cell.getElementsByTagNameNS(TEXT, "p");
        for (int i = 0; i < paragraphs.getLength(); i++) {
            text.append(i > 0 ? "\n" : "").append(paragraphs.item(i).getTextContent());
        }
        return text.toString();
    }

    private static void put(Worksheet ws, int row, int col, String value) {
        ws.cells.put(((long) row << 32) | col, value);
        ws.rows = Math.max(ws.rows, row);
        ws.cols = Math.max(ws.cols, col);
    }

    static String worksheetsFeed(String key) {
        return BASE + "/worksheets/" + key + "/private/full";
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.startsWith("/stub/")) {
            stub(exchange, path, method);
            return;
        }
        if (!Http.authorized(exchange)) {
            return;
        }
        Matcher ws = WORKSHEETS.matcher(path);
        Matcher cells = CELLS.matcher(path);
        Spreadsheet sheet = ws.matches() ? mSheets.get(ws.group(1)) : cells.matches() ? mSheets.get(cells.group(1)) : null;
        if (sheet == null) {
            Http.send(exchange, 404, "text/plain", "Not found: " + method + " " + path);
        } else if (ws.matches() && ws.group(2) == null && method.equals("GET")) {
            StringBuilder feed = new StringBuilder("<feed" + NS + "><title>" + Http.esc(sheet.title) + "</title>");
            for (Worksheet w : sheet.worksheets) {
                feed.append(worksheetEntry(ws.group(1), w, false));
            }
            Http.send(exchange, 200, "application/atom+xml", feed.append("</feed>").toString());
        } else if (ws.matches() && ws.group(2) != null && method.equals("PUT")) {
            Worksheet w = worksheet(sheet, ws.group(2));
            if (w == null) {
                Http.send(exchange, 404, "text/plain", "No worksheet " + ws.group(2));
                return;
            }
            Document entry = Http.xml(Http.body(exchange));
            String title = Http.text(entry, "http://www.w3.org/2005/Atom", "title");
            String rows = Http.text(entry, GS, "rowCount");
            String cols = Http.text(entry, GS, "colCount");
            w.title = title != null ? title : w.title;
            w.rows = rows != null ? Integer.parseInt(rows.trim()) : w.rows;
            w.cols = cols != null ? Integer.parseInt(cols.trim()) : w.cols;
            w.cells.keySet().removeIf(k -> (k >> 32) > w.rows || (k & 0xffffffffL) > w.cols);
            Http.send(exchange, 200, "application/atom+xml", worksheetEntry(ws.group(1), w, true));
        } else if (cells.matches() && worksheet(sheet, cells.group(2)) != null) {
            cells(exchange, method, cells, worksheet(sheet, cells.group(2)));
        } else {
            Http.send(exchange, 404, "text/plain", "Not found: " + method + " " + path);
        }
    }

    private void cells(HttpExchange exchange, String method, Matcher m, Worksheet w) throws IOException {
        String feedUrl = BASE + "/cells/" + m.group(1) + "/" + w.id + "/private/full";
        if (method.equals("GET") && m.group(3) == null) {
            StringBuilder feed = new StringBuilder("<feed" + NS + "><title>" + Http.esc(w.title) + "</title>");
            for (Map.Entry<Long, String> cell : w.cells.entrySet()) {
                feed.append(cellEntry(feedUrl, (int) (cell.getKey() >> 32), (int) (long) cell.getKey(), cell.getValue(), false));
            }
            Http.send(exchange, 200, "application/atom+xml", feed.append("</feed>").toString());
            return;
        }
        if (!(method.equals("POST") && m.group(3) == null) && !(method.equals("PUT") && m.group(3) != null)) {
            Http.send(exchange, 405, "text/plain", "Method not allowed: " + method);
            return;
        }
        Element cell = (Element) Http.xml(Http.body(exchange)).getElementsByTagNameNS(GS, "cell").item(0);
        if (cell == null) {
            Http.send(exchange, 400, "text/plain", "No gs:cell");
            return;
        }
        int row = Integer.parseInt(cell.getAttribute("row"));
        int col = Integer.parseInt(cell.getAttribute("col"));
        if (m.group(3) != null && (row != Integer.parseInt(m.group(3)) || col != Integer.parseInt(m.group(4)))) {
            Http.send(exchange, 400, "text/plain", "Cell position does not match its URL");
            return;
        }
        if (row < 1 || col < 1 || row > w.rows || col > w.cols) {
            Http.send(exchange, 400, "text/plain", "Cell R" + row + "C" + col + " is outside the worksheet");
            return;
        }
        String input = cell.getAttribute("inputValue");
        if (input.isEmpty()) {
            w.cells.remove(((long) row << 32) | col);
        } else {
            put(w, row, col, input);
        }
        Http.send(exchange, method.equals("POST") ? 201 : 200, "application/atom+xml", cellEntry(feedUrl, row, col, input, true));
    }

    private static Worksheet worksheet(Spreadsheet sheet, String id) {
        for (Worksheet w : sheet.worksheets) {
            if (w.id.equals(id)) {
                return w;
            }
        }
        return null;
    }

    private static String worksheetEntry(String key, Worksheet w, boolean root) {
        String self = worksheetsFeed(key) + "/" + w.id;
        return "<entry" + (root ? NS : "") + "><id>" + self + "</id><title>" + Http.esc(w.title) + "</title>"
                + "<link rel=\"self\" type=\"application/atom+xml\" href=\"" + self + "\"/>"
                + "<link rel=\"edit\" type=\"application/atom+xml\" href=\"" + self + "\"/>"
                + "<link rel=\"" + GS + "#cellsfeed\" type=\"application/atom+xml\" href=\""
                + BASE + "/cells/" + key + "/" + w.id + "/private/full\"/>"
                + "<gs:rowCount>" + w.rows + "</gs:rowCount><gs:colCount>" + w.cols + "</gs:colCount></entry>";
    }

    private static String cellEntry(String feedUrl, int row, int col, String input, boolean root) {
        String self = feedUrl + "/R" + row + "C" + col;
        return "<entry" + (root ? NS : "") + "><id>" + self + "</id><title>R" + row + "C" + col + "</title>"
                + "<link rel=\"self\" type=\"application/atom+xml\" href=\"" + self + "\"/>"
                + "<link rel=\"edit\" type=\"application/atom+xml\" href=\"" + self + "\"/>"
                + "<gs:cell row=\"" + row + "\" col=\"" + col + "\" inputValue=\"" + Http.esc(input) + "\">"
                + Http.esc(input) + "</gs:cell></entry>";
    }

    private void stub(HttpExchange exchange, String path, String method) throws IOException {
        if (path.equals("/stub/spreadsheets") && method.equals("GET")) {
            JsonArray list = new JsonArray();
            for (Map.Entry<String, Spreadsheet> s : mSheets.entrySet()) {
                JsonObject sheet = new JsonObject();
                sheet.addProperty("key", s.getKey());
                sheet.addProperty("title", s.getValue().title);
                JsonArray worksheets = new JsonArray();
                for (Worksheet w : s.getValue().worksheets) {
                    JsonObject ws = new JsonObject();
                    ws.addProperty("title", w.title);
                    ws.addProperty("rowCount", w.rows);
                    ws.addProperty("colCount", w.cols);
                    JsonArray rows = new JsonArray();
                    int last = w.cells.isEmpty() ? 0 : (int) (w.cells.lastKey() >> 32);
                    for (int r = 1; r <= last; r++) {
                        JsonArray row = new JsonArray();
                        for (int c = 1; c <= w.cols; c++) {
                            row.add(w.cells.getOrDefault(((long) r << 32) | c, ""));
                        }
                        rows.add(row);
                    }
                    ws.add("rows", rows);
                    worksheets.add(ws);
                }
                sheet.add("worksheets", worksheets);
                list.add(sheet);
            }
            Http.send(exchange, 200, "application/json", list.toString());
        } else if (path.equals("/stub/reset") && method.equals("POST")) {
            mSheets.clear();
            Http.send(exchange, 200, "application/json", "{}");
        } else {
            Http.send(exchange, 404, "text/plain", "Not found: " + method + " " + path);
        }
    }
}
