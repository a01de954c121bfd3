package uk.co.alnomex.merlin;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/** Finds the controls a report page built for its questions: each follows the row with its title. */
final class Pages {

    private Pages() {
    }

    /** The view n places after the title row of the question or information with this title. */
    @SuppressWarnings("unchecked")
    static <T extends View> T after(Activity page, String title, int n) {
        LinearLayout lin = (LinearLayout) page.findViewById(R.id.linAddTome);
        for (int i = 0; i < lin.getChildCount(); i++) {
            TextView label = (TextView) lin.getChildAt(i).findViewById(R.id.tvQuestiontext);
            if (label != null && label.getText().toString().replace("*", "").equals(title)) {
                return (T) lin.getChildAt(i + n);
            }
        }
        throw new AssertionError("no question " + title);
    }

    static <T extends View> T answer(Activity page, String title) {
        return after(page, title, 1);
    }

    static void next(Activity page) {
        Drive.click(page.findViewById(R.id.btNext));
    }

    /** The list of the workflow types screen or the reports screen, once it shows rows. */
    static ListView list(Activity screen, int rows) {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        Drive.rows(list, rows);
        return list;
    }

    static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
