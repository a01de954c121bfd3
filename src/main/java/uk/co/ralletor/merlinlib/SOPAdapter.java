/*
 * Feeds a fixed SOP array to a list view, one row per entry. Each row shows the entry's title in
 * the given text colour beside its resource icon.
 */
package uk.co.ralletor.merlinlib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SOPAdapter extends BaseAdapter {

	private Context mContext;
	private int color;
	private SOP[] sops;

	/**
	 * sops must be non-null, because getCount reads its length.
	 */
	public SOPAdapter(Context c, SOP[] sops, int color) {
		mContext = c;
		this.sops=sops;
		this.color=color;
	}

	public int getCount() {
		return sops.length;
	}

	public Object getItem(int position) {
		return sops[position];
	}

	public long getItemId(int position) {
		// Every position reports id 0.
		return 0;
	}

	// inflate a new row with label and icon for each item referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The row is inflated against parent so it gets the right layout params, but it is not
		// attached, because the list view adds the returned row itself. A new row is built on
		// every call.
		View view = inflater.inflate(R.layout.sop_list_entry, parent, false);

		TextView tv = (TextView) view.findViewById(R.id.label);
		ImageView iv = (ImageView) view.findViewById(R.id.icon);
		tv.setTextColor(color);
		tv.setText(sops[position].title);
		// Only the resource icon is shown here; iconFile is not checked, unlike in
		// Menu.applyImageToView.
		iv.setImageResource(sops[position].icon);
		
		return view;
	}
	
	

}
