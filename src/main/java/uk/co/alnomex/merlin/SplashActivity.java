/*
 * Launch screen that checks the stored preferences on every resume: with a username and server it
 * opens MainActivity and finishes, otherwise it opens the settings screen and stays below it.
 */
package uk.co.alnomex.merlin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import uk.co.alnomex.merlin.Common.Tools;

public class SplashActivity extends Activity {

    /**
     * With 0 the Handler still posts loadSettings, so it runs on a later pass of the main loop
     * rather than inline.
     */
    private int delay=0;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onResume() {
        // Runs again each time this screen returns from settings, so finishing setup there leads
        // on to the main screen.
        super.onResume();
        __("onresume");
        if (userIsNotSetup()) {
            __("delay to menu");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadSettings();
                }
            }, delay);
        } else {
            __("straight to menu");
            loadMain();
        }
    }

    /**
     * Do we have the minimum user settings (username and server)?
     *
     * @return indicate whether the user is setup
     */
    private boolean userIsNotSetup() {
        __("userIsNotSetup");
        boolean notSetup = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String username = prefs.getString("username", "");
        String server = prefs.getString("server", "");
        // Both values must be non-empty; a password is not checked here.
        if (username.length() > 0 && server.length() > 0) {
            notSetup = false;
        }
        return notSetup;
    }

    /**
     * Load the preference settings screen.
     */
    private void loadSettings() {
        __("loadSettings");
        // This screen is not finished, so it stays below settings and Back returns here to repeat
        // the check.
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Load the main app activity & finish this one.
     */
    private void loadMain() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
        // finish removes the splash from the back stack once the main screen has started.
        finish();
    }

    private void __(String s) {
        if (Tools.DEBUG) {
            Log.d("App", "SplashActivity#######" + s);
        }
    }
}
