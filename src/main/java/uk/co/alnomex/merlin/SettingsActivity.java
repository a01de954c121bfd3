/*
 * Hosts SettingsFragment as the whole screen and turns Back into a move to LoginActivity. It
 * finishes itself so that settings are not left on the back stack.
 */
package uk.co.alnomex.merlin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import uk.co.alnomex.merlin.Common.Tools;

/**
 * Shows the settings. Leaving it logs on again with whatever was entered, since nothing else
 * starts LoginActivity.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on a first create; on recreation the fragment manager
        // restores the one it already had.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    public void onBackPressed() {
        __("leaving settings, logging in");
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void __(String s) {
        if (Tools.DEBUG) {
            Log.d("App", "SettingsActivity#######" + s);
        }
    }
}
