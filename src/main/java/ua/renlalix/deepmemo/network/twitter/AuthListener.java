package ua.renlalix.deepmemo.network.twitter;

/**
 * Result of TwitterFacade.authorize, delivered on the main thread.
 */
public interface AuthListener {

    void onAuthSucceed();

    void onAuthFail(String error);
}
