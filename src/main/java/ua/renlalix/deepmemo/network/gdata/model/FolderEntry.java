package ua.renlalix.deepmemo.network.gdata.model;

import com.google.api.client.util.Key;

/**
 * A documents list folder. A new folder carries the folder kind category, which is what makes the
 * service create a folder rather than a document.
 */
public class FolderEntry extends Entry {

    public static final String KIND_FOLDER = "http://schemas.google.com/docs/2007#folder";

    @Key
    public Category category;

    public FolderEntry() {
        category = new Category(Category.SCHEME_KIND, KIND_FOLDER);
    }
}
