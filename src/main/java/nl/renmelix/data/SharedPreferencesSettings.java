/*
 * Records push registration, a flag plus the push token, in the app's private preferences file
 * named after its package.
 */
package nl.renmelix.data;

import android.content.Context;

import nl.renmelix.wk2014_base.FootballApplication;

public class SharedPreferencesSettings {
    private static final String REGISTERED_FOR_PUSH_PREF = "registeredForPush";
    private static final String PUSH_TOKEN_PREF = "pushToken";


    /**
     * The flag is set even when pushToken is null, and a null token leaves any earlier stored
     * token in place.
     */
    public static void registeredForPush(String pushToken) {
        Context context = FootballApplication.getContext();
        context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit().putBoolean(REGISTERED_FOR_PUSH_PREF, true).apply();
        if (pushToken != null) {
            context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit().putString(PUSH_TOKEN_PREF, pushToken).apply();
        }
    }

    public static String registeredPushToken() {
        Context context = FootballApplication.getContext();
        // Null when no token was ever stored.
        return context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE).getString(PUSH_TOKEN_PREF, null);
    }

}
