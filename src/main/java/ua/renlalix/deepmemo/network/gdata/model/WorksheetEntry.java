package ua.renlalix.deepmemo.network.gdata.model;

import com.google.api.client.util.Key;

/**
 * A worksheet of a spreadsheet with its size and the link to its cells feed.
 */
public class WorksheetEntry extends Entry {

    public static final String REL_CELLS_FEED = "http://schemas.google.com/spreadsheets/2006#cellsfeed";

    @Key("gs:rowCount")
    public int rowCount;

    @Key("gs:colCount")
    public int colCount;

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public String getCellsFeedLink() {
        return Link.find(links, REL_CELLS_FEED);
    }
}
