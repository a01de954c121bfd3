package uk.co.alnomex.merlin;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Edits the preferences the app reads: username, password, server and limit.
 */
public class SettingsFragment extends PreferenceFragment
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
