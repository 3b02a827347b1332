package ua.renlalix.deepmemo.network.gdata;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.xml.atom.AtomContent;
import com.google.api.client.http.xml.atom.AtomParser;
import com.google.api.client.xml.XmlNamespaceDictionary;

import java.io.IOException;

import ua.renlalix.deepmemo.network.gdata.model.CellEntry;
import ua.renlalix.deepmemo.network.gdata.model.CellsFeed;
import ua.renlalix.deepmemo.network.gdata.model.SpreadsheetEntry;
import ua.renlalix.deepmemo.network.gdata.model.WorksheetEntry;
import ua.renlalix.deepmemo.network.gdata.model.WorksheetsFeed;

/**
 * Client for the Spreadsheets feeds (worksheets and cells). Feeds are reached through the links of
 * the entries, so no URL is built here. Every request sends GData-Version 3.0 and the
 * Authorization header set by createByOauthToken.
 */
public class SpreadsheetsClient extends GDataClient {

    private static final String SERVICE = "wise";

    public static final String SCOPE = "oauth2:https://spreadsheets.google.com/feeds/";

    /**
     * As in DocsClient, the empty prefix makes Atom the default namespace; "gs" holds the
     * worksheet sizes and cells.
     */
    public static final XmlNamespaceDictionary DICTIONARY = new XmlNamespaceDictionary()
            .set("", "http://www.w3.org/2005/Atom")
            .set("app", "http://www.w3.org/2007/app")
            .set("batch", "http://schemas.google.com/gdata/batch")
            .set("gd", "http://schemas.google.com/g/2005")
            .set("gs", "http://schemas.google.com/spreadsheets/2006")
            .set("gsx", "http://schemas.google.com/spreadsheets/2006/extended")
            .set("openSearch", "http://a9.com/-/spec/opensearch/1.1/")
            .set("xml", "http://www.w3.org/XML/1998/namespace");

    private static AtomParser parser;

    private SpreadsheetsClient(String application) {
        super(application, SERVICE);
    }

    public static SpreadsheetsClient createByOauthToken(String oauthToken) {
        SpreadsheetsClient client = new SpreadsheetsClient(null);
        client.setOauthToken(oauthToken);
        return client;
    }

    private AtomParser getParser() {
        if (parser == null) {
            parser = new AtomParser(DICTIONARY);
        }
        return parser;
    }

    private HttpRequest buildRequest(String method, String url, HttpContent content)
            throws IOException {
        HttpRequestFactory requestFactory = getTransport().createRequestFactory();
        HttpRequest req;
        if ("GET".equals(method)) {
            req = requestFactory.buildGetRequest(new GenericUrl(url));
        } else if ("POST".equals(method)) {
            req = requestFactory.buildPostRequest(new GenericUrl(url), content);
        } else {
            req = requestFactory.buildPutRequest(new GenericUrl(url), content);
            // "*" overwrites whatever version the server holds, as DocsClient does for deletes.
            req.getHeaders().set("If-Match", "*");
        }
        addDefaultHeders(req);
        req.addParser(getParser());
        return req;
    }

    /**
     * Reads the worksheets feed at the given link, e.g. the stored statistics link.
     */
    public WorksheetsFeed getWorksheets(String worksheetFeedLink) throws IOException {
        return buildRequest("GET", worksheetFeedLink, null).execute().parseAs(WorksheetsFeed.class);
    }

    public WorksheetsFeed getWorksheets(SpreadsheetEntry spreadsheet) throws IOException {
        return getWorksheets(spreadsheet.getWorksheetFeedLink());
    }

    /**
     * Reads the worksheet's cells feed. A non-null query (e.g. "min-row=2&max-row=5") is appended
     * to the feed link.
     */
    public CellsFeed getCells(WorksheetEntry worksheet, String query) throws IOException {
        String url = worksheet.getCellsFeedLink();
        if (query != null) {
            url += (url.indexOf('?') == -1 ? "?" : "&") + query;
        }
        return buildRequest("GET", url, null).execute().parseAs(CellsFeed.class);
    }

    /**
     * Sends the worksheet (title and size) to its edit link and returns the stored version, whose
     * links are the ones to use from now on.
     */
    public WorksheetEntry updateWorksheet(WorksheetEntry worksheet) throws IOException {
        return buildRequest("PUT", worksheet.getEditLink(),
                AtomContent.forEntry(DICTIONARY, worksheet)).execute().parseAs(WorksheetEntry.class);
    }

    /**
     * Posts a new cell entry (row, column, input value) into the worksheet's cells feed.
     */
    public CellEntry changeCell(CellEntry cell, WorksheetEntry worksheet) throws IOException {
        return buildRequest("POST", worksheet.getCellsFeedLink(),
                AtomContent.forEntry(DICTIONARY, cell)).execute().parseAs(CellEntry.class);
    }

    /**
     * Sends a fetched cell with its new input value to its edit link.
     */
    public CellEntry updateCell(CellEntry cell) throws IOException {
        return buildRequest("PUT", cell.getEditLink(),
                AtomContent.forEntry(DICTIONARY, cell)).execute().parseAs(CellEntry.class);
    }
}
