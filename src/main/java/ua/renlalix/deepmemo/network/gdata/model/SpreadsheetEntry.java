package ua.renlalix.deepmemo.network.gdata.model;

/**
 * A spreadsheet as listed by the documents list; its worksheets feed link leads to the
 * Spreadsheets feeds.
 */
public class SpreadsheetEntry extends Entry {

    public static final String REL_WORKSHEETS_FEED = "http://schemas.google.com/spreadsheets/2006#worksheetsfeed";

    public String getWorksheetFeedLink() {
        return Link.find(links, REL_WORKSHEETS_FEED);
    }
}
