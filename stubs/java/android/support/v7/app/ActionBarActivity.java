// Stand-in for the support library's ActionBarActivity (not served by any registry reached here):
// the older name of AppCompatActivity.
package android.support.v7.app;

public class ActionBarActivity extends AppCompatActivity {
}
