// Stand-in for the support library's ActionBar (not served by any registry reached here):
// forwards to the platform action bar.
package android.support.v7.app;

/**
 * Only setTitle exists here.
 */
public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setTitle(CharSequence title) {
        bar.setTitle(title);
    }
}
