package ua.renlalix.deepmemo.network.gdata.model;

import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

/**
 * An Atom feed of CellEntrys. A feed without entries gives an empty list.
 */
public class CellsFeed {

    @Key("entry")
    public List<CellEntry> entries;

    public List<CellEntry> getEntries() {
        if (entries == null) {
            entries = new ArrayList<CellEntry>();
        }
        return entries;
    }
}
