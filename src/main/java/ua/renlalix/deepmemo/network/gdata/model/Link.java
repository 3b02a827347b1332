package ua.renlalix.deepmemo.network.gdata.model;

import com.google.api.client.util.Key;

import java.util.List;

/**
 * An Atom link element: rel names the relation, href the target.
 */
public class Link {

    @Key("@href")
    public String href;

    @Key("@rel")
    public String rel;

    @Key("@type")
    public String type;

    /**
     * Returns the href of the first link with this rel, or null when there is none.
     */
    public static String find(List<Link> links, String rel) {
        if (links != null) {
            for (Link link : links) {
                if (rel.equals(link.rel)) {
                    return link.href;
                }
            }
        }
        return null;
    }
}
