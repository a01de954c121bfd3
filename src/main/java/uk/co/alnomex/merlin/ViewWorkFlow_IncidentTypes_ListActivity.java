/*
 * Lists the incident-type workflows held in App.workflows, titled by the screen mode passed in the
 * launching intent. onCreate reads the mode and calls populateList, which copies the workflows
 * into listItems on a separate thread. It then posts returnRes to the UI thread to build the
 * adapter and attach it. The options menu opens settings or the add-incident screen, or asks
 * before logging out.
 */
package uk.co.alnomex.merlin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Enumeration;

import uk.co.alnomex.merlin.Common.Tools;
import uk.co.alnomex.merlin.adapters.ActionBarListActivity;
import uk.co.alnomex.merlin.adapters.CustomListAdapter_WorkFlow_IncidentTypes;
import uk.co.alnomex.merlin.dataobjs.workflows.Branch;
import uk.co.alnomex.merlin.dataobjs.workflows.WorkFlow_Incident_Type;

public class ViewWorkFlow_IncidentTypes_ListActivity extends ActionBarListActivity {
	ArrayList<WorkFlow_Incident_Type> listItems;

	/**
	 * Stays -1 until onCreate reads the intent extra, which gives 0 when the extra is absent.
	 */
	public int myType = -1;

	/**
	 * Set to this in onCreate; used as the context for the adapter and the menu's intents.
	 */
	Context c;

	public ProgressDialog m_ProgressDialog = null;
	private CustomListAdapter_WorkFlow_IncidentTypes m_adapter;
	private Runnable viewList;

	/**
	 * Only read by returnRes, which logs it when listItems is null.
	 */
	String networkError = "no error assigned";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		__("onCreate");
		setContentView(R.layout.activity_view_work_flow_incident_types_list);
		c = this;
		// Kept in the static me so returnRes can pass this activity to the adapter.
		me = this;
		myType = getIntent().getIntExtra("type_for_view_flow_incidents_screen",0);

		__("*Received info from intent* type_for_view_flow_incidents_screen is.............: " + myType);

		ActionBar actionBar = getSupportActionBar();
		switch (myType) {
			case MainActivity.CREATE_INCIDENT:
				__("this type is CREATE_INCIDENT");
				actionBar.setTitle("Create Incident");
				break;
			case MainActivity.VIEW_INCIDENT:
				__("this type is VIEW_INCIDENT");
				actionBar.setTitle("View Incidents");
				break;
			// A mode matching neither constant leaves the action bar title unchanged.
			default:
				__("**********WARNING UNKNOWN TYPE HERE!!!!!!!!! " + myType);
				break;
		}

		populateList();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		__("Clicked " + position);
	}

	/**
	 * Static, so it keeps pointing at the most recently created instance.
	 */
	static ViewWorkFlow_IncidentTypes_ListActivity me;

	public void populateList() {
		__("////////////////////////////////////populate list");
		viewList = new Runnable() {
			@Override
			public void run() {
				__("LOAD FEED-----------");
				try {
					// A fresh list on each run, so loading again replaces the items rather than
					// appending duplicates.
					listItems = new ArrayList<WorkFlow_Incident_Type>();

					__("Copying elements into listItems " + App.workflows.length);

					// If App.workflows is null, its length throws (already in the log call above),
					// and the catch below handles it.
					for (int i = 0; i < App.workflows.length; i++) {
						WorkFlow_Incident_Type wf = App.workflows[i];

						__("ADDING WF-> " + wf.title + " incidentID:" + wf.id + " companyId:" + wf.companyId + " branchId:XXXXFIXWHATIS THIS?");

						listItems.add(wf);
					}

					__("Complete listItems now has " + listItems.size() + " elements.");

				} catch (Exception e) {

					__(">>>>>>>>>>>>>>>>>>>>Problem POPULATING THIS LIST " + e.getMessage());
					e.printStackTrace();
					// finish only ends the activity later: this run goes on and still posts
					// returnRes, with listItems holding whatever was copied before the failure.
					finish();
				}
				__("FEED LOADED---------");
				// returnRes creates the adapter and sets it on the list view, so it must run on
				// the UI thread.
				runOnUiThread(returnRes);
			}
		};

		Thread thread = new Thread(null, viewList, "RadiantThreadBackground");
		thread.start();
	}

	private String getBranchID(WorkFlow_Incident_Type wf)
	{
		Branch b;
		for (Enumeration e = wf.branches.elements(); e.hasMoreElements();) {
			b = (Branch) e.nextElement();
			if(b.branch_incident_id == wf.id) {
				__("getBranchID Found branch with incident_id " + wf.id + "! Branch is "+b.branch_title+" WHOSE ID IS->"+b.branch_id);
			}
		}
		__("WARNING getBranchID IS RETURNING NULL COULD NOT FIND A BRANCH WITH INCIDENT ID "+wf.id);
		return null;
	}

	/**
	 * run on the UI thread once the list has been loaded, sets the adapter
	 */
	private Runnable returnRes = new Runnable() {

		@Override
		public void run() {
			__("RUN()");
			if (listItems == null) {
				__("listItems was null!!!");

			} else {
				__("listItems size: " + listItems.size());
			}
			// Built even when listItems is null, but in that case it is never attached, and the
			// list stays as it was.
			m_adapter = new CustomListAdapter_WorkFlow_IncidentTypes(c, R.layout.row_workflow_incident_type, listItems, me);
			if (listItems == null) {
				__("NETWORKING DIDN'T COME DOWN JUMP OUT -> networkError->"
								+ networkError);
			} else {
				if (c == null) {
					__("ERROR context IS NULL");
				}
				if (m_adapter == null) {
					__("ERROR m_adapter IS NULL");
				}
				__("SetListAdapter");
				setListAdapter(m_adapter);
				
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		__("onCreateOptionsMenu");
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// true marks the item as handled here; other items get the superclass's answer.
		boolean ret = true;

		switch (item.getItemId()) {
			case R.id.action_settings:
				startActivity(new Intent(c, SettingsActivity.class));
				break;
			case R.id.action_logout:
				logout();
				break;

			case R.id.action_incident:
				startActivity(new Intent(c, AddIncidentActivity_.class));
				break;

			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}

		return ret;
	}

	private void logout() {
		new AlertDialog.Builder(this).setTitle("Logout")
				.setMessage("Do you want to log out?")
				.setPositiveButton("Log out", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Settings is opened straight after logout.
						App.doLogout();
						startActivity(new Intent(c, SettingsActivity.class));
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
            /* User clicked cancel */

					}
				})
						// Set the Icon for the Dialog
				.setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	private void __(String logMe) {
		if (Tools.DEBUG) {
			Log.d("App", "ViewWorkFlow_IncidentTypes_ListActivity#######" + logMe);
		}
	}

}
