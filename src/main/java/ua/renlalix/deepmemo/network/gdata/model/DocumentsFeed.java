package ua.renlalix.deepmemo.network.gdata.model;

import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

/**
 * An Atom feed of DocumentEntrys. A feed without entries gives an empty list.
 */
public class DocumentsFeed {

    @Key("entry")
    public List<DocumentEntry> entries;

    public List<DocumentEntry> getEntries() {
        if (entries == null) {
            entries = new ArrayList<DocumentEntry>();
        }
        return entries;
    }
}
