/*
 * Shows one task_list_entry row per Task, with its title and time. Rows alternate between two
 * backgrounds by even or odd position. A late task gets an alert icon and a scannable task gets a
 * camera icon, but only on API 16 and later. Task ids serve as row ids, and hasStableIds declares
 * them stable.
 */
package uk.co.alnomex.merlin.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.alnomex.merlin.R;
import uk.co.alnomex.merlin.dataobjs.workflows.Task;

public class TaskAdapter extends BaseAdapter {

	public ArrayList<Task> tasks = new ArrayList<Task>();

	private Context mContext;

	// gets context and list
	public TaskAdapter(Context c, ArrayList<Task> tasks_) {
		mContext = c;
		// Keeps the caller's list reference, so edits to that list show once the list view
		// reloads.
		tasks = tasks_;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/* get number of entrys in list */
	public int getCount() {
		return tasks.size();
	}

	public Object getItem(int position) {
		return tasks.get(position);
	}

	public long getItemId(int position) {
		// Row ids come from taskId, so these must be unique for the stable-id promise to hold.
		return tasks.get(position).taskId;
	}

	// the view with given property
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public View getView(int position, View v, ViewGroup parent) {
		// Inflated fresh on every call, so icons from an earlier task never linger on a reused
		// row.
		View view = ((LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.task_list_entry, parent, false);
		final Drawable d1 = view.getResources().getDrawable(
				R.drawable.background1);
		final Drawable d2 = view.getResources().getDrawable(
				R.drawable.background2);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Even positions get background1 and odd positions background2; for example, rows 0,
			// 1, 2 get d1, d2, d1.
			view.setBackground(position % 2 == 0 ? d1 : d2);
		}

		TextView text = (TextView) view.findViewById(R.id.task_label);
		TextView text2 = (TextView) view.findViewById(R.id.task_label2);
		ImageView task_icon = (ImageView) view.findViewById(R.id.task_icon);
		ImageView task_tick = (ImageView) view.findViewById(R.id.task_tick);
		final Task t = tasks.get(position);
		// A null entry leaves the freshly inflated row as the layout defines it, with no text and
		// no icons.
		if (t != null) {
			text.setText(t.title);
			text2.setText(t.getTime());
			// Without braces, the version check is the whole body of the if. On API below 16, a
			// late task gets no icon.
			if (t.late)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					task_icon.setBackground(task_icon.getResources()
							.getDrawable(R.drawable.alert));
			// Works the same way as the late check; a task can show both icons at once.
			if (t.isScannable())
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					task_tick.setBackground(task_tick.getResources()
							.getDrawable(R.drawable.camera));
		}

		return view;
	}
}
