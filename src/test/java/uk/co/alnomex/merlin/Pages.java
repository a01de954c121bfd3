package uk.co.alnomex.merlin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.util.ReflectionHelpers;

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
            // A "*" in a title is ignored, so callers pass the title without it.
            if (label != null && label.getText().toString().replace("*", "").equals(title)) {
                // The controls for a question are the rows that follow its title row in
                // linAddTome. A row past the end gives null, not an error.
                return (T) lin.getChildAt(i + n);
            }
        }
        // An AssertionError makes a missing question fail the test.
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
        // This waits until the list has rows, because rows are loaded asynchronously.
        Drive.rows(list, rows);
        return list;
    }

    static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Taps a main-menu button and waits for the list of the section it opens to show n rows. */
    static ListView section(MainActivity main, int button, int rows) {
        Drive.click(main.findViewById(button));
        // The section's list sits inside topLinXXX.
        ListView list = (ListView) main.findViewById(R.id.topLinXXX).findViewById(android.R.id.list);
        Drive.rows(list, rows);
        return list;
    }

    /** Taps a day-book entry and submits a comment on it. */
    static void comment(ListView book, int row, String description, String comment) {
        // The row is passed as both the clicked view and the position, so the app's listener gets
        // the same row either way.
        book.performItemClick(book.getChildAt(row), row, 0);
        AlertDialog entry = Drive.alert(description);
        ((EditText) shadowOf(entry).getView()).setText(comment);
        Drive.press(entry, AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * On the Create Report screen: types into the location, picks the first suggestion, sets the
     * date and time, and creates the report; gives the report's first page.
     */
    static ViewWorkFlowIncidentDetails create(CreateWorkFlowIncidentReport create, String typed) {
        AutoCompleteTextView location = (AutoCompleteTextView) create.findViewById(R.id.etLocation);
        location.requestFocus();
        // Characters are added one at a time, with the loop run in between, so the autocomplete
        // filters as it would for typing.
        for (char c : typed.toCharArray()) {
            location.append(String.valueOf(c));
            Drive.idle();
        }
        // Robolectric's window is never on screen, so the suggestions are shown as the platform would
        location.showDropDown();
        ((ListPopupWindow) ReflectionHelpers.getField(location, "mPopup")).performItemClick(0);
        Drive.idle();
        Drive.click(create.findViewById(R.id.btSetTime));
        // The date and time pickers are accepted with the values they open on.
        Drive.dialog(DatePickerDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Drive.dialog(TimePickerDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Drive.click(create.findViewById(R.id.btCreateReport));
        return Drive.follow(ViewWorkFlowIncidentDetails.class);
    }
}
