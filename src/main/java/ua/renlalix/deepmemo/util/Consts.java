package ua.renlalix.deepmemo.util;

public final class Consts {
    /**
     * The notes service, whose cookies OAuthActivity reads.
     */
    public static final String URL_COOKIE_DOMAIN = "http://notes-service.example";

    private Consts() {
    }
}
