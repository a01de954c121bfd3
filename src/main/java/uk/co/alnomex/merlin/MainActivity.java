/*
 * Builds the main menu screen every time it comes to the front, wiring buttons that either swap a
 * fragment into one container or open the incident type list, and records the shown section in
 * state so the action-bar incident item is hidden only on the menu. While in front it runs two
 * timers: one asks App for an update every five minutes, and a 15 second countdown offers, when
 * connected, to send networking that was queued offline. That queue flows from
 * prepareNetworkQueue, which reads six stored strings, parses them into QueuedUpNetworking items,
 * sorts them and tags each with a call type, into processNetworkQueue and
 * doNextNetworkingItemInQueue, which send one item per background task. The queue, its index and
 * its busy flag are static, so they are shared by every instance of this activity.
 */
package uk.co.alnomex.merlin;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import uk.co.alnomex.merlin.Common.Tools;
import uk.co.alnomex.merlin.dataobjs.workflows.QueuedUpNetworking;

public class MainActivity extends ActionBarActivity
        implements IncidentFragment.OnFragmentInteractionListener,
        TaskFragment.OnFragmentInteractionListener {

    /**
     * Log tag used by __, which prefixes every message with the class name.
     */
    private static final String TAG = "App";
    /**
     * Values held in state; MENU is the one that hides the action-bar incident item, and
     * CREATE_INCIDENT and VIEW_INCIDENT are also passed as the type extra to the incident type
     * list.
     */
    public static final int MENU = 1;
    public static final int TASKS = 2;
    public static final int SOPS = 3;
    public static final int DAYBOOK = 4;
    public static final int CREATE_INCIDENT = 5;
    public static final int VIEW_INCIDENT = 6;
    public static final int VIEW_INCIDENT_WORKFLOW = 7;
    public static boolean HAVE_CONNECTIVITY = true;

    /**
     * Reset to false on each onResume and set true only when the limit preference parses to -999.
     */
    public static boolean NET_HACKED_OFF_TO_TEST_CACHE = false;

    /**
     * Created in onResume only when null and nulled in onPause, so at most one update timer runs
     * per instance while it is in front.
     */
    private Timer mUpdateTimer;
    /**
     * The 15 second wait before the queue is offered; cancelled in onPause and started again by
     * onResume, so only the screen in front offers it, once.
     */
    private CountDownTimer mQueueTimer;
    /**
     * Set by setupGUI on each resume; used as the Context for dialogs, toasts, Tools calls and
     * queue parsing, so setupGUI must run before the queue countdown can finish.
     */
    Context c;
    ProgressBar progressBar;
    TextView tvInfo;

    MenuItem itemAction_incident;


    @Override
    protected void onPause() {
        super.onPause();
        __("onPause");
        // A cancelled java.util.Timer cannot be scheduled again, so the field is nulled here to
        // make onResume create a fresh one.
        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
            mUpdateTimer.purge();
            mUpdateTimer = null;
        }
        if (mQueueTimer != null) {
            mQueueTimer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        __("onResume");

        // The layout is inflated again on every resume, which replaces all views, so setupGUI
        // below must run after this to find the new views and attach listeners.
        setContentView(R.layout.activity_main_gaz);
        __("ViewWorkFlowIncidentDetails.reportHasJustBeenSent becomes false");
        // Clears shared state in ViewWorkFlowIncidentDetails whenever the main menu comes back to
        // the front.
        ViewWorkFlowIncidentDetails.reportHasJustBeenSent = false;
        ViewWorkFlowIncidentDetails.formulaQuestionsForTotal = null;

        __("onCreate");
        // Returning to the front always shows the menu again, so the incident item will be hidden
        // once the options menu is built.
        state = MENU;
        getSupportActionBar().setTitle("Greenfield Stores");

        setupGUI();


        // The background send task reads me to tell Tools which activity to call back for the next
        // item.
        me = this;
        if (mUpdateTimer == null) {
            mUpdateTimer = new Timer();
            // First run is immediate (delay 0), then again every 300000 ms, which is five minutes,
            // on the Timer's own background thread.
            mUpdateTimer.schedule(new Update(), 0, 300000);
        }


        NET_HACKED_OFF_TO_TEST_CACHE = false;
        // The preference is stored as a string; it must parse as an integer, since
        // Integer.parseInt throws NumberFormatException on anything else, and a missing value
        // reads as 50.
        int limit = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("limit", "50"));
        if (limit == -999) {
            __("///////////////////////////////////");
            __("///////////////////////////////////");
            __("///////////////////////////////////");
            __("///////////////////////////////////");
            __("///////////////////////////////////");
            __("HACKIGN NET OFF TO TEST CACHE!");
            __("///////////////////////////////////");
            __("///////////////////////////////////");
            __("///////////////////////////////////");
            __("///////////////////////////////////");
            NET_HACKED_OFF_TO_TEST_CACHE = true;
        }


        //Check if theres anything in the network queue to process
        mQueueTimer = new CountDownTimer(15000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {


            }

            @Override
            public void onFinish() {

                __("Checking if we have a network queue to process");
                // Runs on the main thread once 15000 ms have passed; when offline nothing is
                // offered and no further check happens until the next resume.
                if (Tools.isConnected(c)) {
                    showDialogConfirmOfferingToProcessNetworkQueue();
                }
            }
        }.start();
    }


    /**
     * Only calls super; layout, listeners and timers are all set up in onResume so they are
     * rebuilt each time the screen returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Looks up views in the layout set by the latest setContentView, so it must follow that call;
     * each button replaces the fragment in topLinXXX or starts another activity.
     */
    private void setupGUI() {
        __("-setupGUI-");
        c = this;

        ImageButton ibTasks = (ImageButton) findViewById(R.id.ibTasks);
        ibTasks.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                __("ibTasks hit!");
                // Kept in the tf field, unlike the other section fragments, which are only local.
                tf = TaskFragment.newInstance();

                state = TASKS;

                FragmentManager transaction = getFragmentManager();
                // replace removes whatever fragment is in the container, so one section fragment
                // shows at a time.
                transaction.beginTransaction().replace(R.id.topLinXXX, tf).commit();
                __("comitted.");
                // state is set before this call so the incident item becomes visible for the new
                // section.
                showOrHideCreatIncidentButton();
            }
        });

        ImageButton ibSops = (ImageButton) findViewById(R.id.ibSops);
        ibSops.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                __("ibSops hit!");
                SOPFragment m = new SOPFragment();

                state = SOPS;

                FragmentManager transaction = getFragmentManager();
                transaction.beginTransaction().replace(R.id.topLinXXX, m).commit();
                showOrHideCreatIncidentButton();
            }
        });

        ImageButton ibDayBook = (ImageButton) findViewById(R.id.ibDayBook);
        ibDayBook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                __("ibDayBook hit!");
                IncidentFragment m = IncidentFragment.newInstance();

                state = DAYBOOK;

                FragmentManager transaction = getFragmentManager();
                transaction.beginTransaction().replace(R.id.topLinXXX, m).commit();
                showOrHideCreatIncidentButton();
            }
        });


        ImageButton ibCreateIncident = (ImageButton) findViewById(R.id.ibCreateIncident);
        ibCreateIncident.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                __("ibCreateIncident hit!");
                IncidentFragment m = new IncidentFragment();
                state = CREATE_INCIDENT;

                // Create and view open the same list activity; the extra carries state, 5 for
                // create or 6 for view, to tell them apart.
                Intent i = new Intent().setClass(c, ViewWorkFlow_IncidentTypes_ListActivity.class);
                i.putExtra("type_for_view_flow_incidents_screen", state);
                startActivity(i);
            }
        });

        ImageButton ibViewIncident = (ImageButton) findViewById(R.id.ibViewIncident);
        ibViewIncident.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                __("ibViewIncident hit!");
                state = VIEW_INCIDENT;

                Intent i = new Intent().setClass(c, ViewWorkFlow_IncidentTypes_ListActivity.class);
                i.putExtra("type_for_view_flow_incidents_screen", state);
                startActivity(i);
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        tvInfo = (TextView) findViewById(R.id.tvInfo);
        //tapping the info text wipes the network queue
        tvInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                __("tapped C. ");
                Tools t = new Tools();
                t.deleteQueue(c);
                Tools.toast("queue wiped", c);
            }
        });
        // Handing these views to static Tools fields lets other code show progress and text on the
        // main menu; they are reassigned on each resume because the layout is rebuilt.
        Tools.progressbarOnMainMenu = progressBar;
        Tools.tvInfoOnMainMenu = tvInfo;

    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never finishes this screen; it starts MainActivity again,
        // whose onResume puts state back to MENU.
        __("back pressed. go to main menu");
        final Intent i = new Intent().setClass(c, MainActivity.class);
        startActivity(i);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        __("onCreateOptionsMenu");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Kept so showOrHideCreatIncidentButton can toggle it later when the section changes.
        itemAction_incident = menu.findItem(R.id.action_incident);
        showOrHideCreatIncidentButton();

        return true;
    }

    /**
     * Visible on every section except MENU; with state 2, 3 or 4 after a button press the item
     * shows.
     */
    private void showOrHideCreatIncidentButton() {
        if (state == MENU) {
            itemAction_incident.setVisible(false);
        } else {
            itemAction_incident.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent i = new Intent(this, SettingsActivity.class);
                startActivity(i);
                return true;
            case R.id.action_logout:
                logout();
                return true;
            case R.id.action_incident:
                Intent intent = new Intent(this, AddIncidentActivity_.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Asks for confirmation first; Log out calls App.doLogout then opens settings, while Cancel
     * closes the dialog with no effect.
     */
    private void logout() {
        AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
        alert_box.setTitle("Logout");
        alert_box.setMessage("Do you want to log out?");
        alert_box.setPositiveButton("Log out", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                App.doLogout();
                Intent i = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(i);
            }
        });
        alert_box.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert_box.setIcon(android.R.drawable.ic_dialog_alert);
        alert_box.show();
    }

    private void showDialogConfirmOfferingToProcessNetworkQueue() {
        __("---showDialogConfirmOfferingToProcessNetworkQueue--- CHECK IF THERES ANYTHING IN THE NETWORK QUEUE...");

        // Rebuilds allQueuedNetworking, which processNetworkQueue later sends, so the Send button
        // depends on this call having run first.
        int itemsInQueue = prepareNetworkQueue();

        // Nothing is shown when the queue is empty, so the user is only asked when there is at
        // least one item.
        if (itemsInQueue <= 0) {
            __("itemsInQueue is empty. ");
            return;
        } else {
            __("itemsInQueue is " + itemsInQueue + " LETS ASK USER IF THYE WANT TO PROCESS IT?");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(c);

        builder
                .setMessage("There appears to be some queued networking you did offline. Would you like to process this queue now that you have connectivity?")
                .setTitle("Process queue");

        builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                __("They hit SEND");


                // The click already runs on the main thread; posting defers processNetworkQueue
                // until after the click handling returns.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                     @Override
                                     public void run() {
                                         processNetworkQueue();
                                     }
                                 }
                );
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                __("They hit CANCEL");
            }
        });

        builder.create().show();


    }


    /// <summary>
    /// Must call when you wish to process the network query.
    /// This will read and sort into ASC order all the queued networking in a collection ready to process.
    /// </summary>
    /// <returns>The number of items in the queue</returns>
    public int prepareNetworkQueue() {

        __("prepareNetworkQueue");
        // Each stored string holds the queued calls of one request kind, read by its Tools key.
        String QUEUED_UP_REPORT_NETWORK_CALL_CREATE_REPORT = Tools.retrieveInput(Tools.QUEUED_UP_REPORT_NETWORK_CALL_CREATE_REPORT, c);
        String QUEUED_UP_REPORT_NETWORK_CALL_SAVEPAGE = Tools.retrieveInput(Tools.QUEUED_UP_REPORT_NETWORK_CALL_SAVEPAGE, c);
        String QUEUED_UP_REPORT_NETWORK_CALL_UPLOAD_PHOTO = Tools.retrieveInput(Tools.QUEUED_UP_REPORT_NETWORK_CALL_UPLOAD_PHOTO, c);
        String QUEUED_UP_REPORT_NETWORK_CALL_SEND_REPORT = Tools.retrieveInput(Tools.QUEUED_UP_REPORT_NETWORK_CALL_SEND_REPORT, c);

        //here convert to an array of queued networking
        Vector QueuedUpNetworking_CREATEREPORT = new Vector();
        Vector QueuedUpNetworking_SAVEPAGE = new Vector();
        Vector QueuedUpNetworking_UPLOAD_PHOTO = new Vector();
        Vector QueuedUpNetworking_SEND_REPORT = new Vector();

        // These parse results replace the empty vectors made above.
        QueuedUpNetworking_CREATEREPORT = parseStoredQueue(QUEUED_UP_REPORT_NETWORK_CALL_CREATE_REPORT);
        QueuedUpNetworking_SAVEPAGE = parseStoredQueue(QUEUED_UP_REPORT_NETWORK_CALL_SAVEPAGE);
        QueuedUpNetworking_UPLOAD_PHOTO = parseStoredQueue(QUEUED_UP_REPORT_NETWORK_CALL_UPLOAD_PHOTO);
        QueuedUpNetworking_SEND_REPORT = parseStoredQueue(QUEUED_UP_REPORT_NETWORK_CALL_SEND_REPORT);

        // total up and print

        allQueuedNetworking = new Vector<QueuedUpNetworking>();

        // allQueuedNetworking was replaced by a new vector just before this, so items from an
        // earlier prepare are dropped; the loops and the two addAll calls append create report,
        // save page, upload photo, send report, update task and create note items in that order.
        Enumeration e = QueuedUpNetworking_CREATEREPORT.elements();
        QueuedUpNetworking q;
        while (e.hasMoreElements()) {
            q = (QueuedUpNetworking) e.nextElement();
            allQueuedNetworking.add(q);
        }
        e = QueuedUpNetworking_SAVEPAGE.elements();
        while (e.hasMoreElements()) {
            q = (QueuedUpNetworking) e.nextElement();
            allQueuedNetworking.add(q);
        }
        e = QueuedUpNetworking_UPLOAD_PHOTO.elements();
        while (e.hasMoreElements()) {
            q = (QueuedUpNetworking) e.nextElement();
            allQueuedNetworking.add(q);
        }
        e = QueuedUpNetworking_SEND_REPORT.elements();
        while (e.hasMoreElements()) {
            q = (QueuedUpNetworking) e.nextElement();
            allQueuedNetworking.add(q);
        }
        allQueuedNetworking.addAll(parseStoredQueue(Tools.retrieveInput(Tools.QUEUED_UP_REPORT_NETWORK_CALL_UPDATE_TASK, c)));
        allQueuedNetworking.addAll(parseStoredQueue(Tools.retrieveInput(Tools.QUEUED_UP_REPORT_NETWORK_CALL_CREATE_NOTE, c)));

        __("Entire queue is " + allQueuedNetworking.size() + " now sorting it into order by date");

        // Uses the natural ordering of QueuedUpNetworking; Collections.sort is stable, so items
        // that compare equal keep the append order above.
        Collections.sort(allQueuedNetworking);

        __("VERY BRIEF SUMMARY");
        e = allQueuedNetworking.elements();
        int count = 0;
        while (e.hasMoreElements()) {
            q = (QueuedUpNetworking) e.nextElement();

            // The item type is worked out by matching literal fragments of the JSON. Any change to
            // how requests are serialised must keep these strings exactly: 7 is create report, 8
            // is save page, 9 is upload file, 10 is send report, 11 is update task and 12 is
            // create note. An item that matches none keeps its existing networkType.
            if (q.json.contains("\"req\":\"createreport\",")) {
                q.networkType = Tools.NETWORK_CALL_CREATE_REPORT;
            }
            if (q.json.contains("\"req\":\"savepage\",")) {
                q.networkType = Tools.NETWORK_CALL_SAVEPAGE;
            }
            if (q.json.contains("{req: \"uploadfile\", uploadfile:{")) {
                q.networkType = Tools.NETWORK_CALL_UPLOAD_PHOTO;
            }
            if (q.json.contains("{req:\"sendreport\", \"sendreport\":")) {
                q.networkType = Tools.NETWORK_CALL_SEND_REPORT;
            }
            if (q.json.contains("{req:\"updatetask\", updatetask:{")) {
                q.networkType = Tools.NETWORK_CALL_UPDATE_TASK;
            }
            if (q.json.contains("{req:\"createnote\", createnote:{")) {
                q.networkType = Tools.NETWORK_CALL_CREATE_NOTE;
            }
            __(count + "// DATE " + q.myDate
                    .toString() + " TYPE:" + Tools.getNetworkStateName(q.networkType));
            count++;
        }

        __("VERY BRIEF SUMMARY COMPLETE_______________");
        // Zero when none of the six stored strings held a complete json and date pair.
        return allQueuedNetworking.size();
    }


    /**
     * array containing requests to send to network
     */
    static Vector allQueuedNetworking = new Vector<QueuedUpNetworking>();
    /**
     * Index of the next item to send; it is reset to 0 when a pass starts and when a pass ends.
     */
    public static int currentPositionInNetworkWork = 0;
    /**
     * True from the start of processNetworkQueue until doNextNetworkingItemInQueue reaches the end
     * of the queue.
     */
    public static boolean currentlyProcessingNetworkQueue = false;

    /**
     * Logs the sorted queue, resets the index and starts the first send; later items follow
     * through callbacks to doNextNetworkingItemInQueue.
     */
    private void processNetworkQueue() {
        __("P R O C E S S I N G  -- N E T W O R K --  Q U E U E !  processNetworkQueue");
        __("It has been sorted, here is a verbose summary IN ORDER ->");
        Enumeration e = allQueuedNetworking.elements();
        QueuedUpNetworking q;
        int count = 0;
        while (e.hasMoreElements()) {
            q = (QueuedUpNetworking) e.nextElement();
            __(count + "// DATE " + q.myDate
                    .toString() + " [" + q.date + "] JSON:\n " + q.json);
            count++;
        }
        __("SUMMARY COMPLETE_______________");


        currentlyProcessingNetworkQueue = true;
        currentPositionInNetworkWork = 0;

        __("////////////////////////////////////////////////////////////////////////");
        __("////////////////////////////////////////////////////////////////////////");
        __("////////////////////////////////////////////////////////////////////////");
        __("////////////////////////////////////////////////////////////////////////");
        __("////////////////////////////////////////////////////////////////////////");
        __("_______NOW PROCESSING QUEUE, AND SENDING ALL CALLS TO THE API_________");
        __("////////////////////////////////////////////////////////////////////////");
        __("////////////////////////////////////////////////////////////////////////");
        __("////////////////////////////////////////////////////////////////////////");
        __("////////////////////////////////////////////////////////////////////////");
        __("////////////////////////////////////////////////////////////////////////");

        doNextNetworkingItemInQueue();
    }

    /**
     * Sends one item per call and advances the index. The next item only starts when this method
     * is called again; the task records this activity in Tools.callMoveOnInMe, through which Tools
     * can call back. When the index reaches the end, the stored queue is wiped and
     * allQueuedNetworking is emptied, so prepareNetworkQueue must run again before another pass.
     */
    public void doNextNetworkingItemInQueue() {
        __("///////////////////////////////////////////////////////////////////////////");
        __("//////////////////////doNextNetworkingItemInQueue//////////////////////////");
        __("///////////////////////////////////////////////////////////////////////////");
        // With 3 items the method runs 4 times: indices 0, 1 and 2 are sent, and the fourth call
        // sees 3 >= 3, toasts that there were 3 items and wipes the queue.
        if (currentPositionInNetworkWork >= allQueuedNetworking.size()) {
            __("QUEUE HAS COMPLETED. ");
            Tools.toast("Queue processing complete. There were " + currentPositionInNetworkWork + " items to process.", c);
            currentPositionInNetworkWork = 0;
            allQueuedNetworking = new Vector<QueuedUpNetworking>();
            currentlyProcessingNetworkQueue = false;

            __("WIPING QUEUE SO IT WONT GET DONE AGAIN.");
            Tools t = new Tools();
            t.deleteQueue(c);

            return;
        }

        // Read before the index is increased, so this call sends position
        // currentPositionInNetworkWork as it stands on entry.
        QueuedUpNetworking q = (QueuedUpNetworking) allQueuedNetworking.get(currentPositionInNetworkWork);

        __("execute().");
        // execute returns at once and the send runs in the background, so the increment below
        // happens before the request completes and the next call picks the following item.
        new MainActivity.ProcessNetworkQueuedItemTask().execute(q);


        currentPositionInNetworkWork++;

    }


    /**
     * Logs only when Tools.DEBUG is set, so these messages cost nothing otherwise.
     */
    private static void __(String s) {
        if (Tools.DEBUG) {
            Log.d(TAG, "MainActivity#######" + s);
        }
    }


    @Override
    public void onFragmentInteraction(String id) {

    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflates fragment_main without attaching it, as onCreateView must leave attaching to
            // the fragment manager.
            return inflater.inflate(R.layout.fragment_main, container, false);
        }
    }


    class Update extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread, not the main thread.
            App.requestUpdate();
        }
    }


    TaskFragment tf;
    MainActivity me;
    /**
     * Holds one of the constants above; it is 0 until onResume sets MENU.
     */
    int state;


    /**
     * Sends one queued item off the main thread; the move to the next item is left to Tools
     * through callMoveOnInMe.
     */
    private class ProcessNetworkQueuedItemTask extends AsyncTask<QueuedUpNetworking, Integer, Long> {

        @Override
        protected Long doInBackground(QueuedUpNetworking... tasks) {
            __("==doInBackground==");


            Tools t = new Tools();

            __("-------------SUBMITTING TO THE API---------");
            try {
                // Only the first argument is used; execute is always given a single item here.
                QueuedUpNetworking q = tasks[0];

                //transform the %I-NEED-AN-ID% placeholder into the id of the last created report
                if (q.networkType == Tools.NETWORK_CALL_SAVEPAGE ||
                        q.networkType == Tools.NETWORK_CALL_UPLOAD_PHOTO ||
                        q.networkType == Tools.NETWORK_CALL_SEND_REPORT) {
                    __("SLOT IN THE ID NEEDED FOR THIS BASED ON THE LAST CALL TO CREATEREPORT MADE, THAT ID IS " + Tools.idOfNewReport);
                    if (q.networkType == Tools.NETWORK_CALL_UPLOAD_PHOTO) {
                        //a photo may also have been queued with a null id
                        q.json = q.json.replaceAll("incident_report_id:null", "incident_report_id:" + Tools.idOfNewReport + "");
                        __("PHOTO SWAPPED IN incident_report_id as " + Tools.idOfNewReport);

                    }
                    //reinsert and go
                    q.json = q.json.replaceAll(Tools.ID_DOESNT_EXIST_SINCE_WE_ARE_QUEUEING_UP, "" + Tools.idOfNewReport);
                }

                // The session token is part of the path, so the request goes to the server and
                // token cached in App at send time.
                String url = App.getServer() + "/api/request/token/" + App.tokenCache;
                __("JSON is as follows:");
                Tools.__("\n" + q.json + "\n");

                // Set before the call so Tools can call doNextNetworkingItemInQueue on this
                // activity when it is ready for the next item.
                Tools.callMoveOnInMe = me; //looks here to move on to the next task in the queue

                t.doNetworkCall(q.networkType, url, c, q.json, false);
            } catch (Exception e) {
                __("ERROR submitting this request to the server! " + e.getMessage());
                e.printStackTrace();
            }

            return 0L;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
            __("onPostExecute ProcessNetworkQueuedItemTask COMPLETED");
        }
    }


    /**
     * Parses one stored queue string of alternating json~date tokens.
     *
     * @param in
     * @return the queued networking items found in the string
     */
    private Vector parseStoredQueue(String in) {
        String json = "";
        String date = "";
        int which = 0;

        Vector vec = new Vector();

        // StringTokenizer treats each character of the delimiter string as a separator and skips
        // empty tokens; in must not be null or the constructor throws NullPointerException.
        StringTokenizer st = new StringTokenizer(in, Tools.UNIQUE_STRING_FOR_DELIMITERING_STORED_STUFF_IN_QUEUE);
        QueuedUpNetworking qun;

        while (st.hasMoreElements()) {
            String s = (String) st.nextElement();

            // which cycles 0, 1, 0, 1, so even tokens are json and odd tokens are dates.
            if (which == 2) {
                which = 0;
            }
            switch (which) {
                case 0:
                    json = s;
                    break;
                case 1:
                    date = s;

                    // An item is made only once its date token arrives; for tokens jsonA, dateA,
                    // jsonB the result holds one item, and the trailing jsonB is dropped.
                    qun = new QueuedUpNetworking(json, date, c);
                    vec.add(qun);
                    break;
                default:
                    __("UNKNOWN INDEX HERE - - FIX ME");
            }
            which++;
        }
        return vec;
    }
}
