package ua.renlalix.deepmemo.network.gdata.model;

import com.google.api.client.util.Key;

import java.util.List;

/**
 * Common part of the Atom entries the GData clients read and write. Unset fields are not
 * serialized, so a new entry sends only what was set on it.
 */
public class Entry {

    public static final String REL_SELF = "self";
    public static final String REL_EDIT = "edit";
    public static final String REL_ALTERNATE = "alternate";
    public static final String REL_RESUMABLE_CREATE_MEDIA = "http://schemas.google.com/g/2005#resumable-create-media";

    @Key
    public String id;

    @Key
    public String title;

    @Key("link")
    public List<Link> links;

    /**
     * The Atom id, e.g. "https://docs.google.com/feeds/id/folder%3A0B12".
     */
    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSelfLink() {
        return Link.find(links, REL_SELF);
    }

    public String getEditLink() {
        return Link.find(links, REL_EDIT);
    }

    public String getAlternateLink() {
        return Link.find(links, REL_ALTERNATE);
    }

    public String getResumableUploadLink() {
        return Link.find(links, REL_RESUMABLE_CREATE_MEDIA);
    }
}
