package ua.renlalix.deepmemo.network.gdata.model;

import com.google.api.client.util.Key;

/**
 * An entry of a worksheet's cells feed.
 */
public class CellEntry extends Entry {

    @Key("gs:cell")
    public Cell cell;

    public Cell getCell() {
        return cell;
    }

    public void setCell(Cell cell) {
        this.cell = cell;
    }
}
