package ua.renlalix.deepmemo.network.gdata.model;

import com.google.api.client.util.Key;

/**
 * The gs:cell element: 1-based row and column, the input value (a formula for formula cells) and
 * the displayed value as element text.
 */
public class Cell {

    @Key("@row")
    public int row;

    @Key("@col")
    public int col;

    @Key("@inputValue")
    public String inputValue;

    @Key("text()")
    public String value;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public String getInputValue() {
        return inputValue;
    }

    public void setInputValue(String inputValue) {
        this.inputValue = inputValue;
    }

    public String getValue() {
        return value;
    }
}
