// Stand-in for the support library's AppCompatActivity (not served by any registry reached here):
// a platform Activity whose support action bar is the platform one, or null when the theme has none.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        // New wrapper each call; library reuses one.
        return getActionBar() == null ? null : new ActionBar(getActionBar());
    }
}
