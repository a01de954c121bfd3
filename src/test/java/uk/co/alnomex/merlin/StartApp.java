package uk.co.alnomex.merlin;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command (not part of the test run): the stand-in server on a free loopback
 * port, the app's server setting pointed at it, and the app launched from its launcher. Given
 * -Dusername and -Dpassword, they are typed into the settings screen, which is then left, and the
 * app goes on through login and download to the main menu. Each screen reached is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Number of toasts already printed, so each toast is printed once.
     */
    private int toasts;

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server: " + Drive.serve().url());
        String user = System.getProperty("username", "");
        boolean typed = false;
        Activity screen = Drive.launch(SplashActivity.class);
        show(screen);
        while (!(screen instanceof MainActivity)) {
            if (screen instanceof SettingsActivity) {
                // Reaching settings again after typing means the login was refused; with no user
                // name there is nothing to type. Either way the run stops.
                if (typed || user.isEmpty()) {
                    System.out.println(typed ? "Login refused." : "Give -Dusername= and -Dpassword= to log in.");
                    return;
                }
                Drive.type((SettingsActivity) screen, "username", user);
                Drive.type((SettingsActivity) screen, "password", System.getProperty("password", ""));
                typed = true;
                // Leaving settings sends the app on to log in.
                screen.onBackPressed();
            }
            Intent next = Drive.nextActivity();
            // Each screen is built from the intent the last one started, so the run follows the
            // app's own routing.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            Drive.idle();
            show(screen);
        }
        // Reaching the main menu doesn't mean the download is over; workflows are waited for
        // before anything is counted.
        Drive.until("the data", () -> App.workflows.length > 0);
        System.out.println("Loaded: " + App.tasks.length + " tasks, " + App.sops.length + " SOPs, "
                + App.incidents.length + " day-book entries, " + App.workflows.length + " workflows");
        Drive.stop();
    }

    private void show(Activity screen) {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Screens without an action bar fall back to the activity title.
        CharSequence title = screen.getActionBar() != null ? screen.getActionBar().getTitle() : screen.getTitle();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + title + "\"");
    }
}
