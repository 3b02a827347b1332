package ua.renlalix.deepmemo.network.gdata.model;

import com.google.api.client.util.Key;

/**
 * An Atom category element. The GData kind category tells the service what an entry is.
 */
public class Category {

    public static final String SCHEME_KIND = "http://schemas.google.com/g/2005#kind";

    @Key("@scheme")
    public String scheme;

    @Key("@term")
    public String term;

    @Key("@label")
    public String label;

    public Category() {
    }

    public Category(String scheme, String term) {
        this.scheme = scheme;
        this.term = term;
    }
}
