package ua.renlalix.deepmemo.model;

/**
 * A contact's e-mail address and its type as read from the contacts provider.
 */
public class Email {
    private String data;
    private String type;

    public Email(String data, String type) {
        this.data = data;
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public String getType() {
        return type;
    }
}
