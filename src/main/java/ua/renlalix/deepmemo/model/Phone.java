package ua.renlalix.deepmemo.model;

/**
 * A contact's phone number and its ContactsContract phone type.
 */
public class Phone {
    private String number;
    private int type;

    public Phone(String number, int type) {
        this.number = number;
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public int getType() {
        return type;
    }
}
