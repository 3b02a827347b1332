package ua.renlalix.deepmemo.network.gdata.model;

import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

/**
 * An Atom feed of FolderEntrys. A feed without entries gives an empty list.
 */
public class FoldersFeed {

    @Key("entry")
    public List<FolderEntry> entries;

    public List<FolderEntry> getEntries() {
        if (entries == null) {
            entries = new ArrayList<FolderEntry>();
        }
        return entries;
    }
}
