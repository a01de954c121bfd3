/*
 * Launches SplashActivity after changing preferences and checks which activity it starts and
 * whether it finishes. With the server removed it opens SettingsActivity and stays; with a
 * username set it opens MainActivity and finishes.
 */
package uk.co.alnomex.merlin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The launcher routes by whether a user name and server are set. */
public class SplashActivityTest extends AppTest {

    @Test
    public void withoutAUserTheLauncherOpensSettingsAndStays() {
        Drive.prefs().edit().remove("server").commit();
        SplashActivity splash = Drive.launch(SplashActivity.class);
        Drive.follow(SettingsActivity.class);
        assertFalse(splash.isFinishing());
    }

    @Test
    public void aUserWithAServerGoesStraightToTheMainMenu() {
        Drive.prefs().edit().putString("username", Drive.USER).commit();
        SplashActivity splash = Drive.launch(SplashActivity.class);
        Drive.follow(MainActivity.class);
        assertTrue(splash.isFinishing());
    }
}
