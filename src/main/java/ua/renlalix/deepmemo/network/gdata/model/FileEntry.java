package ua.renlalix.deepmemo.network.gdata.model;

/**
 * The metadata entry sent before a resumable upload; only its title is set.
 */
public class FileEntry extends Entry {
}
