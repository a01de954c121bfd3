/*
 * Shows the incidents of one incident type, chosen by the type and position extras it is started
 * with. onCreate sets the action-bar title from the type and reads the "limit" preference. It then
 * calls doGetIncidentData, which builds the request and registers this activity with Tools before
 * making the network call. populateList takes a Vector of incident rows and copies them into
 * listItems on a background thread. It then posts returnRes to the UI thread, which wraps
 * listItems in a CustomListAdapter_WorkFlow_Incidents and sets it as the list adapter.
 */
package uk.co.alnomex.merlin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import uk.co.alnomex.merlin.Common.Tools;
import uk.co.alnomex.merlin.adapters.ActionBarListActivity;
import uk.co.alnomex.merlin.adapters.CustomListAdapter_WorkFlow_Incidents;
import uk.co.alnomex.merlin.dataobjs.workflows.WorkFlow_Incident_ForList;

public class ViewWorkFlow_Incidents_ListActivity extends ActionBarListActivity {
    /**
     * Stays -1 until onCreate replaces it with the intent extra, which falls back to 0 when the
     * extra is absent.
     */
    public int myType=-1;
    /**
     * Null until the background thread in populateList builds it; returnRes only sets an adapter
     * when it is non-null.
     */
    ArrayList<WorkFlow_Incident_ForList> listItems=null;
    /**
     * Index of the incident type picked on the previous screen; doGetIncidentData sends it as
     * incident_id after adding one.
     */
    int position;
    private CustomListAdapter_WorkFlow_Incidents m_adapter;
    private Runnable viewList;															// PULL THIS LIST OF ITEMS TO DISPLAY
    public ProgressDialog m_ProgressDialog = null;										// PROGRESS DIALOG WHILE THE DATA IS PULLED

    Context context;

    /**
     * Debug logging that is silent unless Tools.DEBUG is set.
     */
    private static void __(String s) { if (Tools.DEBUG) {Log.d("App","ViewWorkFlow_Incidents_ListActivity#######"+s);} }

    String networkError="no error assigned";

    /**
     * Static reference to the most recently created instance, handed to the list adapter as its
     * activity.
     */
    static ViewWorkFlow_Incidents_ListActivity me = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        __("onCreate");
        setContentView(R.layout.content_view_work_flow_incidents_list);		// WHICH XML FILE IS THE MAIN LAYOUT

        context=this;
        me=this;


        // CustomListAdapter_WorkFlow_IncidentTypes sets these two extras when a row is tapped in
        // VIEW_INCIDENT mode.
        myType = getIntent().getIntExtra("type_for_view_flow_incidents_screen",0);
        __("*Received info from intent* type_for_view_flow_incidents_screen is.............: "+myType);

        position = getIntent().getIntExtra("position",0);
        __("*Received info from intent* position is.............: "+position);


        ActionBar actionBar = getSupportActionBar();

        // Any type other than the two cases leaves the default title and is only logged.
        switch (myType) {
            case MainActivity.CREATE_INCIDENT:
                __("this type is CREATE_INCIDENT");
                actionBar.setTitle("Create Incident");
                break;

            case MainActivity.VIEW_INCIDENT:
                __("this type is VIEW_INCIDENT");
                if (actionBar==null) {
                    __("WARNING CANT SET TITLE SINCE actionBar IS NULL!!!");
                } else {
                    actionBar.setTitle("View Incidents");
                }
                break;

            default:
                __("**********WARNING UNKNOWN TYPE HERE!!!!!!!!! "+myType);
                break;
        }



        // calculate the since date for API call
        Tools t=new Tools();
        Date since = new Date();
        long milliseconds = since.getTime();
        // 2592000000 ms is 30 days × 24 h × 60 min × 60 s × 1000 ms.
        milliseconds = milliseconds - 2592000000L; // 30 days back
        since.setTime(milliseconds);
        String datestr = t.getDateString(since);


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The preference is stored as a string, so parseInt throws NumberFormatException in
        // onCreate if it holds something other than a number.
        String limitAsString = prefs.getString("limit", "50");
        int limit = Integer.parseInt(limitAsString);
        // -999 is the value that simulates no networking; it is replaced by 100 so the request
        // still carries a usable limit.
        if (limit==-999) {
            __("WARNING LIMIT WAS -999 this is to simulate no networking.");
            limit=100;
        }
        __("limit will be "+limit+" as read from settings.");


        // The state is passed through to Tools.doNetworkCall, and this activity is registered to be
        // called back when the networking is done.
        ViewWorkFlow_Incidents_ListActivity.doGetIncidentData(position,limit,context,Tools.NETWORK_CALL_GET_INCIDENT_DATA,this); //  CALL API
    }


    // get data from api
    public static void doGetIncidentData(int incidentTypeIndexWeWant,int limit,Context context,int state,Activity activity) {

        Tools t = new Tools();

            // The body is built by string concatenation. For example, position 0 with limit 50
            // sends incident_id: 1, limit: 50.
            __("/////////doGetIncidentData//////////////");

            // NOW LIMIT TO THE ITEM THEY WANT
            String json = "{req:\"getincidentdata\", \"getincidentdata\":{since: \"2016-11-21T15:47:21+00:00\", incident_id: "+(incidentTypeIndexWeWant+1)+", limit: "+limit+"}}";

            __("JSON is as follows:");
            __("\n"+json+"\n");

            // Must run before doNetworkCall so that Tools knows which activity to notify when the
            // call finishes.
            t.SetActivityToCallWhenNetworkingIsDone(activity);

            __("-------------SUBMITTING TO THE API---------");
            try {
                // The endpoint is the server address plus /api/request/token/ plus the cached
                // token.
                t.doNetworkCall(state, App.getServer() + "/api/request/token/" + App.tokenCache, context, json, true);
            } catch (Exception e) {
                __("ERROR submitting this request to the server! "+e.getMessage());
                e.printStackTrace();
                // A failure is logged and shown as a toast, and listItems stays null, so the
                // screen stays empty.
                Tools.toast("Error getting the reports: " + e.getMessage(), context);
            }

    }







    /**
     * Taps on list items are only logged.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {		// USER PRESSES A LIST ITEM
        __("Clicked "+position);
    };




    /**
     * The Vector is raw, so each element is cast to WorkFlow_Incident_ForList inside the try
     * block.
     */
    public void populateList(final Vector workFlow_Incidents_ForList) {
        __("////////////////////////////////////populate list");

        // Kept in viewList and run on a new thread, so the copy happens off the UI thread.
        viewList = new Runnable() {				// THIS IS THE CODE THAT RUNS IN OWN BACKGROUND THREAD
            @Override
            public void run() {
                Enumeration e;
                WorkFlow_Incident_ForList wfifl;

                __ ("LOAD FEED-----------");

                // LOAD LIST
                try {
                    // A fresh list on each call replaces any earlier result.
                    listItems = new ArrayList<>();
                    __("Copying elements into listItems "+workFlow_Incidents_ForList.size());
                    e = workFlow_Incidents_ForList.elements();
                    while(e.hasMoreElements()) {
                        wfifl = (WorkFlow_Incident_ForList) e.nextElement();
                        __("ADDING TO LIST->"+wfifl.id+" -- "+wfifl.branchName);
                        listItems.add(wfifl);
                    }
                    __("Complete listItems now has "+listItems.size()+" elements.");
                } catch (Exception e2) {
                    __(">>>>>>>>>>>>>>>>>>>>Problem POPULATING THIS LIST "+e2.getMessage());
                    e2.printStackTrace();
                    // A bad element ends the activity, but returnRes is still posted afterwards
                    // with whatever was copied before the failure.
                    finish();
                }
                __("FEED LOADED---------");

                // RETURN TO UI THREAD
                runOnUiThread(returnRes);
            }
        };

        // A separate named thread runs the copy, and each call to populateList starts a new one.
        Thread thread =  new Thread(null, viewList, "RadiantThreadBackground");
        thread.start();
    }



    /**
     * The adapter is built before the null check, and it is only attached when listItems is
     * non-null.
     */
    private Runnable returnRes = new Runnable() {					// TELL UI THREAD WE ARE DONE
        @Override
        public void run() {
            __("RUN()");
            if (listItems==null) {
                __("listItems was null!!!");
            } else {
                __("listItems size: "+listItems.size());
            }

            m_adapter = new CustomListAdapter_WorkFlow_Incidents(context, R.layout.row_workflow_incident_type, listItems,me);


            if(listItems == null) {												// RECEIVING AN ERROR?
                __("NETWORKING DIDN'T COME DOWN JUMP OUT -> networkError->"+ networkError);
            } else {
                if (context==null) __("ERROR context IS NULL");
                if (m_adapter==null) __("ERROR m_adapter IS NULL");
                __("SetListAdapter");
                // Attaching the adapter makes the ListView render one row per element of
                // listItems.
                setListAdapter(m_adapter);
            }
        }
    };




    /**
     * Uses the same menu resource as the main screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        __("onCreateOptionsMenu");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent in;
        // Settings and the add-incident menu items open their screens on top of this one; unknown
        // items go to the superclass.
        switch (item.getItemId()) {

            case R.id.action_settings:
                in = new Intent(context, SettingsActivity.class);
                startActivity(in);
                return true;

            case R.id.action_logout:
                logout();
                return true;

            case R.id.action_incident:
                in = new Intent(context, AddIncidentActivity_.class);
                startActivity(in);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }



    /**
     * Asks for confirmation first. "Log out" calls App.doLogout and opens SettingsActivity without
     * finishing this activity, and "Cancel" just closes the dialog.
     */
    private void logout() {
        new AlertDialog.Builder(this)
                .setTitle("Logout")
                .setMessage("Do you want to log out?")
                .setPositiveButton("Log out", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        App.doLogout();

                        startActivity(new Intent(context, SettingsActivity.class));

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }



}
