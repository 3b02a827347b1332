/*
 * Reads the VK access token stored under "access_token"; nothing here writes it.
 */
package ua.renlalix.deepmemo.network.vk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The VK access token kept in the app's "vk_session" preferences.
 */
public class VkSession {

    private static final String PREFS_NAME = "vk_session";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    private SharedPreferences mPreferences;

    public VkSession(Context context) {
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getAccessToken() {
        // Each call reads the preferences afresh; the null default is what hasAccessToken tests.
        return mPreferences.getString(KEY_ACCESS_TOKEN, null);
    }

    public boolean hasAccessToken() {
        return getAccessToken() != null;
    }
}
