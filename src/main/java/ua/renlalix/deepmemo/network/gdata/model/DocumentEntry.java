package ua.renlalix.deepmemo.network.gdata.model;

/**
 * A documents list entry for an uploaded file or document.
 */
public class DocumentEntry extends Entry {
}
