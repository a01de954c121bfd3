/*
 * Binds a list of WorkFlow_Incident_ForList items to rows of the row_workflow_incident layout,
 * showing each item's branch name and "#id". The constructor reads myType once from the hosting
 * activity, and that value later decides what a tap on a row's headline does. In VIEW_INCIDENT
 * mode a tap starts ViewWorkFlowIncidentDetails with the incident id, the VIEW_INCIDENT_WORKFLOW
 * mode and an index read from the static Tools.positionForGetArray; every other mode only logs. A
 * nested AsyncTask can fetch a bitmap from a URL on a worker thread and then set it on an
 * ImageView on the UI thread.
 */
package uk.co.alnomex.merlin.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import uk.co.alnomex.merlin.Common.Tools;
import uk.co.alnomex.merlin.MainActivity;
import uk.co.alnomex.merlin.R;
import uk.co.alnomex.merlin.ViewWorkFlowIncidentDetails;
import uk.co.alnomex.merlin.ViewWorkFlow_Incidents_ListActivity;
import uk.co.alnomex.merlin.dataobjs.workflows.WorkFlow_Incident_ForList;

public class CustomListAdapter_WorkFlow_Incidents extends ArrayAdapter<WorkFlow_Incident_ForList> {



	/**
	 * Reassigned on every getView call, so it holds the image view of the row bound most recently.
	 */
	ImageView img;
	
	/**
	 * This is the same list reference given to the superclass, so a position read here matches the
	 * rows the ArrayAdapter counts.
	 */
	private java.util.ArrayList<WorkFlow_Incident_ForList> items;
	Context context;
	private static final String HASHES = "###### ";
	private static final String TAG = "CustomListAdapter_WorkFlow_Incidents";
	LayoutInflater vi; //Inflater to inflate our UI from xml

	int myType;	
	Activity activity;;
	
	final int NORMAL_ROW = 0;
	
	public CustomListAdapter_WorkFlow_Incidents(Context context_, int textViewResourceId, ArrayList<WorkFlow_Incident_ForList> items_, Activity myActivity) {
		super(context_, textViewResourceId, items_);
		
		this.items = items_;
		context = context_;
		activity = myActivity;
		debugLog("-------------CustomListAdapter_WorkFlow_IncidentTypes made-------------");
		
		
		
		// The cast throws ClassCastException unless the activity is a
		// ViewWorkFlow_Incidents_ListActivity. The value is copied once here, so later changes to
		// the activity's field do not reach this adapter.
		myType = ((ViewWorkFlow_Incidents_ListActivity)activity).myType;
		
		
		// 5 = create incident, 6 = view incident, 7 = view incident workflow
		switch (myType) {
		case MainActivity.VIEW_INCIDENT:
			debugLog("this type is VIEW_INCIDENT");
			break;
		case MainActivity.CREATE_INCIDENT:
			debugLog("this type is CREATE_INCIDENT");
			break;
		case MainActivity.VIEW_INCIDENT_WORKFLOW:
			debugLog("this type is VIEW_INCIDENT_WORKFLOW");
			break;
		// An unknown type still builds the adapter; taps on its rows then only log.
		default:
			debugLog("**********WARNING UNKNOWN TYPE HERE!!!!!!!!! " + myType);
			break;
		}
		
	}
	
	@Override
	public int getViewTypeCount() {
	  // Must agree with getItemViewType: with one view type, every row has to report type 0
	  // (NORMAL_ROW).
	  return 1;
	}

	@Override
	public int getItemViewType(final int position) {
		return NORMAL_ROW;
	}
	
	@Override
	public View getView(final int position_, View convertView, ViewGroup parent) {
		
		
		
		View v = convertView;
		
		
		// A recycled convertView is reused as it is. A new row is inflated with a null parent, so
		// Android ignores the layout_* attributes on the XML root.
		if (v == null) {
			vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.row_workflow_incident, null);
		}

		final WorkFlow_Incident_ForList customListElement = items.get(position_);

	
		TextView headline = (TextView) v.findViewById(R.id.textView_Main);
		
		
		TextView tvReportNumber = (TextView) v.findViewById(R.id.tvReportNumber);
		
		
		img = (ImageView) v.findViewById(R.id.imageView_pic);


		// The listener is replaced on every bind, so a recycled view always carries the position
		// it is showing now.
		headline.setOnClickListener(new View.OnClickListener () {
			public void onClick(View v) {
				
				int position = position_;
				
				
				debugLog("******************************************");
				debugLog("******************************************");
				debugLog("******************************************");
				debugLog("******************************************");
				debugLog("********* USER TAPPED ROW ****************");
				debugLog("******************************************");
				debugLog("******************************************");
				debugLog("******************************************");
				debugLog("******************************************");
				
				debugLog("////////////////////////////////////////");
				debugLog("GO TO THE ITEM THEY CLICKED (" + position + ") WHICH WAS ");
				debugLog("////////////////////////////////////////");
				
				// The item is looked up when the tap happens, not when the row was bound, so the
				// list must still hold that position by then.
				WorkFlow_Incident_ForList incident = items.get(position);
				debugLog("WorkFlow_Incident_Type -> " + incident.branchName + " ID:" + incident.id);
				
				
				switch (myType) {
				case MainActivity.VIEW_INCIDENT:
					debugLog("this type is VIEW_INCIDENT");
					
					debugLog("NOW WE SHOW DETAILS OF THIS INCIDENT. go to ViewWorkFlowIncidentDetails");
					Intent intent_view_incident_details = new Intent()
			         .setClass(context, ViewWorkFlowIncidentDetails.class);
					
					
					
					
					debugLog("passing state VIEW_INCIDENT_WORKFLOW");
					// The next screen receives VIEW_INCIDENT_WORKFLOW as its type, not the
					// VIEW_INCIDENT mode this adapter runs in.
					intent_view_incident_details.putExtra("type_for_view_flow_incidents_screen", MainActivity.VIEW_INCIDENT_WORKFLOW);
				
					intent_view_incident_details.putExtra("incident_id", incident.id);
					
					// The index comes from the shared static field at tap time, not from this
					// row's position. For example, a value of 3 sends 2.
					intent_view_incident_details.putExtra("incident_index_we_want", Tools.positionForGetArray - 1);
					
					
					debugLog("PASSING OVER incident_id as.............." + incident.id);
					debugLog("PASSING OVER incident_index_we_want as..." + (Tools.positionForGetArray - 1));
					
					context.startActivity(intent_view_incident_details);


					break;
				case MainActivity.CREATE_INCIDENT:
					debugLog("this type is CREATE_INCIDENT");
					break;
				default:
					debugLog("**********WARNING UNKNOWN TYPE HERE!!!!!!!!! " + myType);
					break;
				}

			}
		});
		
		
		
		// getItemViewType always returns NORMAL_ROW, so only the null check matters. A null
		// element leaves whatever text the reused view already showed.
		if (customListElement != null && getItemViewType(position_) == NORMAL_ROW) {
			headline.setText(customListElement.branchName);
			
			// For example, id 42 is shown as "#42".
			tvReportNumber.setText("#" + customListElement.id);
				
			
		}
		
		

		return v;
	}

	
	
	private void findIncident(String string) {
		debugLog("findIncident");
	}
	
	/**
	 * Writes only when Tools.DEBUG is true, under the tag "MyApp", with the class name and HASHES
	 * before the message.
	 */
	static void debugLog(String s) {
		if (Tools.DEBUG) {
			Log.d("MyApp",  "CustomListAdapter_WorkFlow_Incidents" + HASHES + s);
		}
	}
	
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		/**
		 * Runs on a worker thread and reads only the first URL. Any exception is logged and null
		 * is returned, so onPostExecute then sets a null bitmap.
		 */
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap bitmap = null;
			try {
				debugLog("Downloading image from " + urldisplay);
				InputStream in = new URL(urldisplay).openStream();
				bitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return bitmap;
		}

		/**
		 * Runs on the UI thread, which is why the view can be changed here.
		 */
		protected void onPostExecute(Bitmap result) {
			bmImage.setImageBitmap(result);
		}
	}

}
