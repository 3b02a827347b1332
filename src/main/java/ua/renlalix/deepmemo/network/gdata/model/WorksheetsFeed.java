package ua.renlalix.deepmemo.network.gdata.model;

import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

/**
 * An Atom feed of WorksheetEntrys. A feed without entries gives an empty list.
 */
public class WorksheetsFeed {

    @Key("entry")
    public List<WorksheetEntry> entries;

    public List<WorksheetEntry> getEntries() {
        if (entries == null) {
            entries = new ArrayList<WorksheetEntry>();
        }
        return entries;
    }
}
