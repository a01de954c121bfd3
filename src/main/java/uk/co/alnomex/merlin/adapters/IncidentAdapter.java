/*
 * Shows one dob_list_entry row per Incident. Rows alternate between two backgrounds by even or odd
 * position, and each row shows "# id type" with the creation time below. Incident ids serve as row
 * ids, and hasStableIds tells the list view those ids identify the same incident across data
 * changes.
 */
package uk.co.alnomex.merlin.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.alnomex.merlin.R;
import uk.co.alnomex.merlin.dataobjs.workflows.Incident;

public class IncidentAdapter extends BaseAdapter {

	public ArrayList<Incident> incidents = new ArrayList<Incident>();

	private Context mContext;

	private final static String TAG = "IncidentAdapter";

	// gets context and list
	public IncidentAdapter(Context c, ArrayList<Incident> incidents_) {
		mContext = c;
		// Keeps the caller's list reference in place of the empty default, so later edits to that
		// list show once the list view reloads.
		incidents = incidents_;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/* get number of entrys in list */
	public int getCount() {
		return incidents.size();
	}

	public Object getItem(int position) {
		return incidents.get(position);
	}

	public long getItemId(int position) {
		// Two incidents with the same id would get the same row id, which breaks the stable-id
		// promise.
		return incidents.get(position).id;
	}

	// the view with given property
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public View getView(int position, View v, ViewGroup parent) {
		// A new row is inflated on every call and the recycled view v is ignored, so no earlier
		// row state carries over.
		View view = ((LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.dob_list_entry, parent, false);
		final Drawable d1 = view.getResources().getDrawable(
				R.drawable.background1);
		final Drawable d2 = view.getResources().getDrawable(
				R.drawable.background2);

		// setBackground exists from API 16; on older devices the row keeps the layout's own
		// background.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(position % 2 == 0 ? d1 : d2);
		}

		TextView text = (TextView) view.findViewById(R.id.dob_label);
		TextView text2 = (TextView) view.findViewById(R.id.dob_label2);
		final Incident i = incidents.get(position);
		// For example, id 7 of type "Fire" shows "# 7 Fire". An unknown type makes getType return
		// null, which shows as "# 7 null".
		text.setText("# " + i.id + " " + i.getType());
		text2.setText(i.getCreateTime());

		Log.v(TAG, "created incident " + i.id);
		return view;
	}
}
