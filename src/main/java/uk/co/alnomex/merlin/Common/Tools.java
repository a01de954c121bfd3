/*
 * Sends the app's server calls and decodes their replies, and also holds shared helpers for
 * preferences, date pickers, photo scaling and rotation, Base64 encoding and debug logging.
 * doNetworkCall takes one of the call codes. It then does one of three things: it posts a Volley
 * request; when offline it reads the last cached reply for the three read calls; or when offline
 * it appends the body of a write call to a queue kept in shared preferences. Every reply, cached
 * reply or queued marker then goes to decodeResponse. That method stores the reply in the cache
 * and fills the static lists. By call code, it then tells the activity held in callMoveOnInMe, or
 * MainActivity's queue replay, what to do next. The static fields are the shared state.
 * callMoveOnInMe, callMoveOnInMeApp, tvInfoOnMainMenu and progressbarOnMainMenu must be set before
 * replies arrive, and positionForGetArray is taken from the request body before an incident reply
 * is decoded.
 */
package uk.co.alnomex.merlin.Common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ralletor.merlinlib.Merlin;
import uk.co.alnomex.merlin.App;
import uk.co.alnomex.merlin.CreateWorkFlowIncidentReport;
import uk.co.alnomex.merlin.MainActivity;
import uk.co.alnomex.merlin.ViewWorkFlowIncidentDetails;
import uk.co.alnomex.merlin.ViewWorkFlow_Incidents_ListActivity;
import uk.co.alnomex.merlin.adapters.DatePickerFragment;
import uk.co.alnomex.merlin.dataobjs.workflows.IncidentData;
import uk.co.alnomex.merlin.dataobjs.workflows.IncidentData_Detail;
import uk.co.alnomex.merlin.dataobjs.workflows.Question;
import uk.co.alnomex.merlin.dataobjs.workflows.StringWithId;
import uk.co.alnomex.merlin.dataobjs.workflows.WorkFlow_Incident_ForList;

/**
 * Most members are static and shared by the whole app. An instance carries only the progress
 * dialog, the HTTP method and a response buffer, and the Volley callbacks reach these through
 * Tools.this, so each call hides the dialog of the instance that started it.
 */
public class Tools {

    /**
     * The activity that decodeResponse steers once a reply is handled. By call code and queue mode
     * it is cast to ViewWorkFlowIncidentDetails, ViewWorkFlow_Incidents_ListActivity,
     * CreateWorkFlowIncidentReport or MainActivity, so registering an activity of another type
     * makes that cast throw ClassCastException.
     */
    public static Activity callMoveOnInMe;
    /**
     * Used by the asset and workflow decoding to load docs, SOPs, types, incidents, tasks and
     * workflows, and to start the next download in the chain. It is dereferenced without a check,
     * so it must be set before those replies are decoded.
     */
    public static App callMoveOnInMeApp;
    /**
     * Set to "C" after a cached reply has been decoded offline. It is dereferenced on the main
     * thread without a null check.
     */
    public static TextView tvInfoOnMainMenu;
    /**
     * Made invisible at the end of every decodeResponse run that does not return early; the queue
     * replay branches return before reaching that step.
     */
    public static ProgressBar progressbarOnMainMenu;
    /**
     * Target size handed to decodeSampledBitmapFromFile by makeSmallerImage and rotateIfNeeded;
     * the decoded result can come out larger, because sampling only reduces the size in whole
     * steps.
     */
    public static final int IMAGE_WIDTH_DESIRED = 640;
    public static final int IMAGE_HEIGHT_DESIRED = 480;

    /**
     * Wraps the timestamp that ends each queued body, so a body "A" queued at millisecond 123 is
     * stored as "A~123~" followed by a newline.
     */
    public static final String UNIQUE_STRING_FOR_DELIMITERING_STORED_STUFF_IN_QUEUE = "~";

    /**
     * Gates every Log.d written by __, and is copied into VolleyLog.DEBUG at the start of each
     * doNetworkCall.
     */
    public static boolean DEBUG = false;

    /**
     * Overwritten by each doNetworkCall with the result of isConnected(c), so it holds the state
     * seen by the latest call.
     */
    public static boolean isConnected = true;

    /**
     * Created inside a posted runnable by showProgressBar and dismissed by hideProgressBar. A
     * second show on the same instance replaces the reference.
     */
    ProgressDialog mProgressDialog;
    /**
     * One Volley queue for the whole app, made on the first online call; a queue per call would
     * start dispatcher threads that are never stopped.
     */
    private static RequestQueue queue;
    String response_;
    /**
     * The HTTP method for every request this instance sends; POST unless it is changed before
     * doNetworkCall.
     */
    int httpType = Request.Method.POST;

    //used for extra logging of server responses
    static boolean warnWhenNotFound = false; //toggles the warning messages you get for every missing item.
    static boolean loggingLargeString = false;
    static boolean onlyPrintStartOfLongStringsToAvoidOOM = true; //set this to false if want to print everything, even if it crashes at end of LogCat

    /**
     * Stored in idOfNewReport when the create-report call was queued offline. Anything built from
     * idOfNewReport afterwards carries this marker in place of a server id.
     */
    public static final String ID_DOESNT_EXIST_SINCE_WE_ARE_QUEUEING_UP = "%I-NEED-AN-ID%";
    /**
     * Passed to decodeResponse as the reply when a write call is queued. It is not parsed as JSON,
     * but it does go through the cache step, so for upload-photo, update-task and create-note the
     * marker itself becomes the cached value.
     */
    public static final String REPONSE_DOESNT_EXIST_SINCE_WE_ARE_QUEUEING_UP = "%I-AM-QUEUED-UP%";

    //temporary stores to store stuff.
    public static Question questionToSetDateOn_DOB;
    /**
     * Set only when the time picker is answered. It holds the chosen date and time plus one
     * minute, with the milliseconds dropped.
     */
    public static Date dateJustPicked;

    //world wide window of stuff.
    public static IncidentData[] incidentDatas;
    public static Vector incidentDatas_JustCreated;   //not all data, just the two cols shown on list.
    public static int positionForGetArray = 1;        //index of the array to read from getincidentdata.
    public static String idOfNewReport = "";          //id that server gives us for a newly created report.
    /**
     * Replaced by a fresh vector at the start of each incident-data decode, then sorted and handed
     * to the list activity.
     */
    public static Vector<WorkFlow_Incident_ForList> workFlow_Incidents_ForList = new Vector<WorkFlow_Incident_ForList>();
    /**
     * The last image scaled, and possibly rotated, by makeSmallerImage; it is also the bitmap
     * shown in that call's image button.
     */
    public static Bitmap lowQualityImage;

    // The activity to move on to, was stored here in the onCreate of all activities after networking is called.
    public void SetActivityToCallWhenNetworkingIsDone(Activity callMoveOnInMe_) {
        __("///////SetActivityToCallWhenNetworkingIsDone//////");
        // This writes the static field, so every Tools instance and every pending reply shares
        // this single target, and the most recent registration wins.
        callMoveOnInMe = callMoveOnInMe_;
    }

    //used for logging
    public static String getNetworkStateName(int state) {
        String stateName = "";
        switch (state) {
            case NETWORK_CALL_LOGIN:
                stateName = "NETWORK_CALL_LOGIN";
                break;
            case NETWORK_CALL_GETASSETS:
                stateName = "NETWORK_CALL_GETASSETS";
                break;
            case NETWORK_CALL_GET_WORKFLOWS:
                stateName = "NETWORK_CALL_GET_WORKFLOWS";
                break;
            case NETWORK_CALL_GET_INCIDENT_DATA:
                stateName = "NETWORK_CALL_GET_INCIDENT_DATA";
                break;
            case NETWORK_CALL_CREATE_REPORT:
                stateName = "NETWORK_CALL_CREATE_REPORT";
                break;
            case NETWORK_CALL_SAVEPAGE:
                stateName = "NETWORK_CALL_SAVEPAGE";
                break;
            case NETWORK_CALL_UPLOAD_PHOTO:
                stateName = "NETWORK_CALL_UPLOAD_PHOTO";
                break;
            case NETWORK_CALL_SEND_REPORT:
                stateName = "NETWORK_CALL_SEND_REPORT";
                break;
            default:
                stateName = "getNetworkStateName ERROR SetActivityToCallWhenNetworkingIsDone -- unknown name -- " + state;
        }
        return stateName;
    }

    /**
     * Always casts the registered activity to ViewWorkFlowIncidentDetails before calling moveOn,
     * so it may only be used while such an activity is registered; a null target is only logged.
     */
    public static void callMoveOnOnCorrectActivity() {
        __("=========callMoveOnOnCorrectActivity========");
        if (callMoveOnInMe == null) {
            __("callMoveOnInMe was null wont go anywhere");
        } else {
            ((ViewWorkFlowIncidentDetails) callMoveOnInMe).moveOn("callMoveOnOnCorrectActivity");
        }
    }

    /**
     * Call codes shared by doNetworkCall, decodeResponse, the cache methods and App.networkState.
     * They are distinct values from 1 to 12, so every switch can tell them apart. The asset
     * download chain moves from GETASSETS to GET_WORKFLOWS and then back to LOGIN.
     */
    public static final int NETWORK_CALL_LOGIN = 1;
    public static final int NETWORK_CALL_GETASSETS = 2;
    public static final int NETWORK_CALL_GET_WORKFLOWS = 3;
    public static final int NETWORK_CALL_GET_INCIDENT_DATA = 4;
    /**
     * Decoded exactly like GET_INCIDENT_DATA, but the activity is then finished instead of the
     * list being filled. It has no cache case, and the offline cache read does not include it, so
     * offline it is still sent through Volley.
     */
    public static final int NETWORK_CALL_GET_INCIDENT_DATA_backHitOnCreateReport = 5;
    public static final int NETWORK_CALL_DO_REPORT_LOCK = 6;
    public static final int NETWORK_CALL_CREATE_REPORT = 7;
    public static final int NETWORK_CALL_SAVEPAGE = 8;
    public static final int NETWORK_CALL_UPLOAD_PHOTO = 9;
    public static final int NETWORK_CALL_SEND_REPORT = 10;
    public static final int NETWORK_CALL_UPDATE_TASK = 11;
    public static final int NETWORK_CALL_CREATE_NOTE = 12;

    // Preference keys for network calls queued up while offline.

    public static final String QUEUED_UP_REPORT_NETWORK_CALL_CREATE_REPORT = "QUEUED_UP_REPORT_NETWORK_CALL_CREATE_REPORT";
    public static final String QUEUED_UP_REPORT_NETWORK_CALL_SAVEPAGE = "QUEUED_UP_REPORT_NETWORK_CALL_SAVEPAGE";
    public static final String QUEUED_UP_REPORT_NETWORK_CALL_UPLOAD_PHOTO = "QUEUED_UP_REPORT_NETWORK_CALL_UPLOAD_PHOTO";
    public static final String QUEUED_UP_REPORT_NETWORK_CALL_SEND_REPORT = "QUEUED_UP_REPORT_NETWORK_CALL_SEND_REPORT";
    public static final String QUEUED_UP_REPORT_NETWORK_CALL_UPDATE_TASK = "QUEUED_UP_REPORT_NETWORK_CALL_UPDATE_TASK";
    public static final String QUEUED_UP_REPORT_NETWORK_CALL_CREATE_NOTE = "QUEUED_UP_REPORT_NETWORK_CALL_CREATE_NOTE";

    /**
     * The main entry point for server calls; it returns at once, and the outcome is delivered
     * later to decodeResponse. The url must contain "token", because the text before and after it
     * is cut out at once. The body is sent as the raw POST body; for incident-data calls it must
     * also hold the incident id, as described at setPositionForGetArray. Read calls 2, 3 and 4 go
     * to the cache when offline, and write calls 7 to 12 go to the preference queue. Every other
     * case is sent over the network.
     */
    public void doNetworkCall(final int networkCall, String url, final Context c, final String body, boolean showProgress) {
        // Only the part of the url before "token" is logged, so the token value stays out of the
        // log. If the url has no "token", indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        __("-------------------doNetworkCall-------------------" + url.substring(0, url.indexOf("token")));
        // Volley's own logging follows this class's DEBUG flag, refreshed on every call.
        VolleyLog.DEBUG = Tools.DEBUG;

        // Everything from the first "token" to the end. For "...&token=null" this is "token=null",
        // which the guard below rejects.
        String tokenPart = url.substring(url.indexOf("token"), url.length());

        if (url.length() == 0) {
            __("Stopped, url is not defined.");
        } else if (c == null) {
            __("WARNING CONTEXT IS NULL, this should not happen.");
        } else {
            response_ = "";

            // Also updates MainActivity.HAVE_CONNECTIVITY, and honours the test switch that forces
            // offline behaviour.
            isConnected = Tools.isConnected(c);

            // Checked only when connected. Any "null" anywhere after "token" trips it, and the
            // call then stops with a toast only. Offline, this check is skipped.
            if(isConnected && tokenPart.contains("null")) {
                __("///////////WARNING YOU CANNOT DO NETWORKING WITH NULL TOKEN, FIX ME //////////");
                __("///////////WARNING YOU CANNOT DO NETWORKING WITH NULL TOKEN, FIX ME //////////");
                __("///////////WARNING YOU CANNOT DO NETWORKING WITH NULL TOKEN, FIX ME //////////");
                toast("Cannot do this networking request, token was null, how did you do that?", c);
            } else {
                // Offline read calls are answered from the last stored reply. These three codes
                // are the only ones that cacheThisJSONresponse stores and loadUpCacheJSONresponse
                // also reads back.
                if (!isConnected && (networkCall == NETWORK_CALL_GETASSETS
                        || networkCall == NETWORK_CALL_GET_WORKFLOWS
                        || networkCall == NETWORK_CALL_GET_INCIDENT_DATA)) {
                    __("THE USER HAS NO CONNECTION, WE WILL GET THIS FROM THE CACHE NOW INSTEAD.");
                    // As online, the request body decides which incident array is read.
                    if (networkCall == NETWORK_CALL_GET_INCIDENT_DATA) setPositionForGetArray(body);
                    // Holds "" if nothing was ever cached. That fails the JSON parse inside
                    // decodeResponse's try blocks, so the lists come out empty; the asset chain
                    // still moves on, and an empty incident list is still shown.
                    final String cachedResponse = loadUpCacheJSONresponse(networkCall, c);
                    // Decoded on the main thread, as Volley delivers online replies, since the
                    // decoding updates the lists and the main menu.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // cameFromCache is true, so the text just read is not written back to
                            // the cache.
                            decodeResponse(networkCall, cachedResponse, c, true);
                            // Runs after decoding and marks the main menu's info text with "C" for
                            // a reply served from the cache.
                            Tools.tvInfoOnMainMenu.setText("C");
                        }
                    });
                } else {
                    __("User is connected to net fine.");

                    // Shown for network calls and for queued writes; the queued path hides it
                    // again straight away.
                    if (showProgress) showProgressBar(c, "Please Wait...");

                    // When offline no network call is made at all; the body is stored in a preference queue
                    // so that it can be sent later.

                    if (isConnected == false
                            && (networkCall == NETWORK_CALL_CREATE_REPORT
                            || networkCall == NETWORK_CALL_SAVEPAGE
                            || networkCall == NETWORK_CALL_UPLOAD_PHOTO
                            || networkCall == NETWORK_CALL_SEND_REPORT
                            || networkCall == NETWORK_CALL_UPDATE_TASK
                            || networkCall == NETWORK_CALL_CREATE_NOTE)) {

                        // Offline write calls send nothing. Their body is appended to a per-call
                        // preference string, and the flow then carries on as if a reply had come.
                        __("Q U E U E D   U P   T H I S   N E T W O R K   C A L L  (" + getNetworkStateName(networkCall) + ")"
                                + " Since we are not connected, this response will be stored in a queue to send later.");

                        // The outer condition admits only the six codes that the switch below
                        // handles, so callName is always set before it is used in the key.
                        String callName = "";
                        // Built from the current time, so for example "~123~" is appended to a
                        // body sent at millisecond 123.
                        String bodyDelimiter = UNIQUE_STRING_FOR_DELIMITERING_STORED_STUFF_IN_QUEUE + System.currentTimeMillis() + UNIQUE_STRING_FOR_DELIMITERING_STORED_STUFF_IN_QUEUE;
                        String existingStuff = "";

                        switch (networkCall) {
                            case NETWORK_CALL_CREATE_REPORT:
                                callName = "NETWORK_CALL_CREATE_REPORT";
                                break;
                            case NETWORK_CALL_SAVEPAGE:
                                callName = "NETWORK_CALL_SAVEPAGE";
                                break;
                            case NETWORK_CALL_UPLOAD_PHOTO:
                                callName = "NETWORK_CALL_UPLOAD_PHOTO";
                                break;
                            case NETWORK_CALL_SEND_REPORT:
                                callName = "NETWORK_CALL_SEND_REPORT";
                                break;
                            case NETWORK_CALL_UPDATE_TASK:
                                callName = "NETWORK_CALL_UPDATE_TASK";
                                break;
                            case NETWORK_CALL_CREATE_NOTE:
                                callName = "NETWORK_CALL_CREATE_NOTE";
                                break;
                            default:
                                __("WARNING UNKNOWN STATE FOR QUEUED REPORT?! " + networkCall); //add new cases here.
                        }
                        // The key is "QUEUED_UP_REPORT_" plus the call name, which equals the
                        // QUEUED_UP_REPORT_* constants.
                        String inputAlreadyThere = retrieveInput("QUEUED_UP_REPORT_" + callName, c);
                        // The stored value grows oldest first. With "A~1~\n" already stored,
                        // queuing "B" at millisecond 2 stores "\nA~1~\nB~2~\n". Each older block
                        // gains a leading newline on every append.
                        if (inputAlreadyThere.length() > 0) {
                            existingStuff += "\n" + inputAlreadyThere;
                        }
                        __("__now we store this, along with what was previously already there__");
                        // storeInput commits synchronously, so the queued body is on disk before
                        // the toast and the decode below.
                        Tools.storeInput("QUEUED_UP_REPORT_" + callName, existingStuff + body + bodyDelimiter + "\n", c);
                        Tools.toast("Queued up for later", c);

                        __("OK REPORT STORED, DONE. we now proceed");

                        // Because hide posts twice, it runs after the dialog that showProgressBar
                        // posted just above.
                        hideProgressBar();

                        // Decoded at once on the calling thread with the queued marker. The
                        // create-report branch turns the marker into the placeholder id, and the
                        // other write codes move on just as they would after a real reply.
                        decodeResponse(networkCall, Tools.REPONSE_DOESNT_EXIST_SINCE_WE_ARE_QUEUEING_UP, c, false);

                    } else {


                        // Both incident codes record the array position from the body before
                        // sending. The decode reads the static value only when the reply arrives,
                        // so it must not change in between.
                        if (networkCall == NETWORK_CALL_GET_INCIDENT_DATA || networkCall == NETWORK_CALL_GET_INCIDENT_DATA_backHitOnCreateReport) {
                            __("----NETWORK_CALL_GET_INCIDENT_DATA Working out position for getArray");
                            setPositionForGetArray(body);
                        }

                        // Built from the application context rather than c, so the long-lived
                        // queue keeps no reference to an activity.
                        if (queue == null) queue = Volley.newRequestQueue(c.getApplicationContext());

                        // Volley delivers both listeners on the main thread, so decodeResponse may
                        // touch views and activities directly.
                        StringRequest stringRequest = new StringRequest(httpType, url,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        __("///////////////Response is: ");
                                        __(response);
                                        // Hides the dialog of the instance that started this
                                        // request, before decoding begins.
                                        Tools.this.hideProgressBar();
                                        if (response != null) {
                                            decodeResponse(networkCall, response, c, false);
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                __("***********onErrorResponse***********");
                                // networkResponse is null when no HTTP reply came back at all, for
                                // example on a timeout or a failed connection; that case only
                                // shows a toast.
                                NetworkResponse response = error.networkResponse;
                                if (response == null) {
                                    __("WARNING!!!!!!! response was NULL... wtf");
                                    Tools.toast("NULL RESPONSE FROM SERVER", c);
                                } else {
                                    Tools.toast("ERROR FROM API: " + error.getMessage(), c);
                                    __("ERROR MESSAGE IS -> " + error.getMessage());
                                    error.printStackTrace();
                                    Tools.this.hideProgressBar();
                                    __("onErrorResponse response->" + new String(response.data));
                                    if (error instanceof ServerError && response != null) {
                                        try {
                                            // The error body is decoded with the charset from the
                                            // response headers, falling back to utf-8, and the
                                            // JSON parse failures are only printed.
                                            String res = new String(response.data,
                                                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                            JSONObject obj = new JSONObject(res);
                                        } catch (UnsupportedEncodingException e1) {
                                            // Couldn't properly decode data to string
                                            e1.printStackTrace();
                                        } catch (JSONException e2) {
                                            // returned data is not JSONObject?
                                            e2.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }) {
                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                // No extra request headers are sent, so Volley's defaults apply.
                                Map<String, String> params = new HashMap<String, String>();
                                __("getHeaders()");
                                return params;
                            }

                            @Override
                            public Map<String, String> getParams() throws AuthFailureError {
                                // Form parameters are empty; because getBody is overridden, Volley
                                // does not build the body from them in any case.
                                Map<String, String> params = new HashMap<String, String>();
                                return params;
                            }

                            @Override
                            public byte[] getBody() throws AuthFailureError {
                                // The body string is encoded with the platform default charset and
                                // sent as is, under Volley's default body content type.
                                return body.getBytes();
                            }
                        };
                            // Adding a request to the queue starts it asynchronously, and
                            // doNetworkCall returns before any reply.
                            queue.add(stringRequest);
                        }
                }
            }
        }
    }



    /**
     * Handles every reply, whatever its source: Volley on the main thread, the cache through a
     * main-thread post, or the queued marker on the caller's thread. It caches first, then acts by
     * call code on the static lists and callMoveOnInMe. Queue replay branches return right after
     * asking MainActivity for the next item, and every other path ends by hiding the main-menu
     * progress bar.
     */
    private void decodeResponse(int networkCall, String response, Context c, boolean cameFromCache) {
        __("//////////////////decodeResponse!/////////////////////////////");

        if (cameFromCache)
            __("cameFromCache no need to cache this response.");
        else {
            __("caching this response.");
            // Every non-cached reply goes through here; cacheThisJSONresponse decides by call code
            // whether it is actually stored.
            Tools.cacheThisJSONresponse(response, networkCall, c);
        }

        __("decodeResponse() ALL DONE NOW DO SPECIFICS BASED ON THE STATE.");
        switch (networkCall) {
            case NETWORK_CALL_GETASSETS:
                __("NETWORK_CALL_GETASSETS");
                try {
                    // Reset before parsing, so a reply that fails to parse leaves an empty list
                    // rather than the previous branches.
                    App.branches = new ArrayList<StringWithId>();

                    JSONObject jsonObj = new JSONObject(response);

                    //handle download of docs section
                    Tools.callMoveOnInMeApp.downloadDocs(jsonObj);
                    // When App.downloadDocs has flagged an update, the current and update
                    // directories are swapped through Merlin. The initial-download flag is then
                    // set and the update flag cleared, each in its own commit.
                    if (Merlin.prefs.getBoolean("update_downloaded", false)) {
                        Tools.__("an update has been downloaded");
                        Tools.callMoveOnInMeApp.merlin.swapDirectory(App.currentDir, App.updateDir);
                        Merlin.prefs.edit().putBoolean("initial_dl_done", true).commit();
                        Merlin.prefs.edit().putBoolean("update_downloaded", false).commit();
                    } else {
                        Tools.__("no update");
                    }

                    __("//////////////Doing old json decoding->///////////////");

                    // could refactor this into 1 loop pf course.
                    Tools.callMoveOnInMeApp.loadSOPs(App.currentDir, jsonObj.getJSONObject("getassetslist"));
                    // Each loader reads the "getassetslist" object. If a key is missing, a
                    // JSONException is thrown and caught below, which also skips every loader
                    // after it and the branch list.
                    Tools.callMoveOnInMeApp.loadTypes(jsonObj.getJSONObject("getassetslist"));
                    Tools.callMoveOnInMeApp.loadIncidents(jsonObj.getJSONObject("getassetslist"));
                    Tools.callMoveOnInMeApp.loadTasks(jsonObj.getJSONObject("getassetslist"));

                    // A branch without "title" throws and ends the loop at that entry. A missing
                    // or unparsable "id" becomes -1 through getInt.
                    JSONArray t = jsonObj.getJSONObject("getassetslist").getJSONArray("branches");
                    __("FOUND " + t.length() + " BRANCHES (basically places) WILL PRINT 10 for brevity");
                    for (int i = 0; i < t.length(); i++) {
                        JSONObject branch = t.getJSONObject(i);
                        int id = Tools.getInt(branch, "id");
                        String title = branch.getString("title");
                        App.branches.add(new StringWithId(title, id));
                        // Only the first ten branches are logged, to keep the log short.
                        if (i < 10)
                            __(i + "// BRANCH id " + id + " " + title);
                    }
                } catch (Exception e) {
                    __("!!!!!!!EWARNING!!!!!!!!!!! Exception doing getassetslist!! " + e.getMessage());
                    e.printStackTrace();
                }

                // Runs even when parsing failed, so the download chain always advances to the
                // workflows call.
                App.networkState = Tools.NETWORK_CALL_GET_WORKFLOWS; //setup the state to the next call
                Tools.callMoveOnInMeApp.downloadAllAssets_NEW();
                break;

            case NETWORK_CALL_GET_WORKFLOWS:
                __("NETWORK_CALL_GET_WORKFLOWS");
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // Parse or load failures are only logged. The state still returns to LOGIN
                    // below, so the next refresh starts the chain again.
                    Tools.callMoveOnInMeApp.loadWorkflows(jsonObj);

                } catch (Exception e) {
                    __("problem decoding work flows " + e.getMessage());
                }
                App.networkState = Tools.NETWORK_CALL_LOGIN; //the chain is done, the next refresh starts from the logon again
                break;

            case NETWORK_CALL_GET_INCIDENT_DATA:
            case NETWORK_CALL_GET_INCIDENT_DATA_backHitOnCreateReport:
                __("NETWORK_CALL_GET_INCIDENT_DATA");
                // A fresh vector, so a failed parse gives an empty list rather than the previous
                // incidents.
                workFlow_Incidents_ForList = new Vector<WorkFlow_Incident_ForList>();
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // The server groups incidents under string keys, and the array is picked by
                    // the stored position: a positionForGetArray of 3 reads jo.getJSONArray("3").
                    // A missing key throws and leaves the list empty.
                    JSONObject jo = jsonObj.getJSONObject("getincidentdata");
                    if(networkCall==NETWORK_CALL_GET_INCIDENT_DATA_backHitOnCreateReport) {
                        __("special case NETWORK_CALL_GET_INCIDENT_DATA_backHitOnCreateReport set positionForGetArray XXXHOW?");
                    };
                    // For the back-hit code as well, this is the position that doNetworkCall
                    // parsed from this call's own body before sending.
                    JSONArray incidentsJsonArray = jo.getJSONArray(positionForGetArray + "");
                    Tools.incidentDatas = new IncidentData[incidentsJsonArray.length()];
                    for (int i = 0; i < incidentsJsonArray.length(); i++) {
                        // pick the next data object and put in a big IncidentData way.
                        JSONObject dob = incidentsJsonArray.getJSONObject(i);

                        // Every numeric field goes through getInt, so a missing, null or
                        // non-numeric value arrives in IncidentData as -1.
                        int id = Tools.getInt(dob, "id");

                        int parent_report_id = Tools.getInt(dob, "parent_report_id");
                        int user_id = Tools.getInt(dob, "user_id");
                        int owner_id = Tools.getInt(dob, "owner_id");
                        int branch_id = Tools.getInt(dob, "branch_id");
                        int company_id = Tools.getInt(dob, "company_id");
                        int incident_id = Tools.getInt(dob, "incident_id");
                        int brief_description = Tools.getInt(dob, "brief_description");
                        int incident_report_group_id = Tools.getInt(dob, "incident_report_group_id");
                        int primary_alert_id = Tools.getInt(dob, "primary_alert_id");
                        int report_status = Tools.getInt(dob, "report_status");
                        int return_to_normal = Tools.getInt(dob, "return_to_normal");
                        int sent_status = Tools.getInt(dob, "sent_status");
                        int signoff_status = Tools.getInt(dob, "signoff_status");
                        int tutorial = Tools.getInt(dob, "tutorial");
                        int locked = Tools.getInt(dob, "locked");
                        int locked_timestamp = Tools.getInt(dob, "locked_timestamp");
                        int deleted = Tools.getInt(dob, "deleted");
                        int incident_time = Tools.getInt(dob, "incident_time");
                        int create_time = Tools.getInt(dob, "create_time");
                        int sent_time = Tools.getInt(dob, "sent_time");
                        int complete_time = Tools.getInt(dob, "complete_time");
                        int update_time = Tools.getInt(dob, "update_time");

                        IncidentData incd = new IncidentData(
                                id,
                                parent_report_id, user_id, owner_id, branch_id, company_id, incident_id, brief_description, incident_report_group_id,
                                primary_alert_id, report_status, return_to_normal, sent_status, signoff_status, tutorial, locked, locked_timestamp, deleted,
                                incident_time, create_time, sent_time, complete_time, update_time);
                        incidentDatas[i] = incd;

                        // now load up the sub-data from the details array the server sends.
                        incidentDatas[i].details = new Vector<IncidentData_Detail>();

                        // getBranchNameFromID returns null for a branch_id that is not in
                        // App.branches. Reading .string then throws, and the catch below ends the
                        // loop, leaving only the incidents before it in the list.
                        String branchName = getBranchNameFromID(branch_id).string;

                        // nested array called details
                        JSONArray details = dob.getJSONArray("details");
                        for (int k = 0; k < details.length(); k++) {
                            JSONObject d = details.getJSONObject(k);
                            // The detail fields go through getString, so a missing key gives ""
                            // instead of an exception.
                            String details_id = Tools.getString(d, "id");
                            String details_incident_report_id = Tools.getString(d, "incident_report_id");
                            String details_user_id = Tools.getString(d, "user_id");
                            String details_question_id = Tools.getString(d, "question_id");
                            String details_answer_id = Tools.getString(d, "answer_id");
                            String details_text_answer = Tools.getString(d, "text_answer");
                            String details_page_number = Tools.getString(d, "page_number");
                            String details_child_incident_report = Tools.getString(d, "child_incident_report");
                            String details_sla_reminder_sent = Tools.getString(d, "sla_reminder_sent");
                            String details_smart_notification_sent = Tools.getString(d, "smart_notification_sent");
                            String details_create_time = Tools.getString(d, "create_time");
                            String details_update_time = Tools.getString(d, "update_time");
                            String details_incident_report_group_id = Tools.getString(d, "incident_report_group_id");
                            String details_title = Tools.getString(d, "title");
                            String details_hint = Tools.getString(d, "hint");
                            String details_decision_question = Tools.getString(d, "decision_question");
                            String details_required = Tools.getString(d, "required");
                            String details_question_type = Tools.getString(d, "question_type");
                            String details_hide_from_report_summary = Tools.getString(d, "hide_from_report_summary");
                            String details_calculation_type = Tools.getString(d, "calculation_type");
                            String details_calculation_formula = Tools.getString(d, "calculation_formula");
                            String details_status = Tools.getString(d, "status");

                            IncidentData_Detail incdetail = new IncidentData_Detail(
                                    details_id,
                                    details_incident_report_id,
                                    details_user_id,
                                    details_question_id,
                                    details_answer_id,
                                    details_text_answer,
                                    details_page_number,
                                    details_child_incident_report,
                                    details_sla_reminder_sent,
                                    details_smart_notification_sent,
                                    details_create_time,
                                    details_update_time,
                                    details_incident_report_group_id,
                                    details_title,
                                    details_hint,
                                    details_decision_question,
                                    details_required,
                                    details_question_type,
                                    details_hide_from_report_summary,
                                    details_calculation_type,
                                    details_calculation_formula,
                                    details_status
                            );
                            incidentDatas[i].details.add(incdetail);
                        }
                        // The list entry keeps only the incident id as text and the branch name;
                        // the full record is in incidentDatas at the same loop index.
                        workFlow_Incidents_ForList.add(new WorkFlow_Incident_ForList(id + "", branchName));
                    }
                    __("Created the list to show, there are " + workFlow_Incidents_ForList.size());


                } catch (Exception e) {
                    __("WARNING******************* Exception parsing the JSON!! " + e.getMessage());
                    e.printStackTrace();
                }
                // Sorted by the natural ordering of WorkFlow_Incident_ForList, so the list order
                // need not match the order of incidentDatas.
                Collections.sort(workFlow_Incidents_ForList);

                // The back-hit case closes the registered activity instead of filling a list. The
                // normal case casts the activity to the list screen.
                if(networkCall==NETWORK_CALL_GET_INCIDENT_DATA_backHitOnCreateReport) {
                    //if it is the special case -- now back out of the list
                    __("NETWORK_CALL_GET_INCIDENT_DATA_backHitOnCreateReport now finishing ViewWorkFlowIncidentDetails so we can go back");
                    callMoveOnInMe.finish();
                } else {
                    __("populateList");
                    ((ViewWorkFlow_Incidents_ListActivity) callMoveOnInMe).populateList(workFlow_Incidents_ForList);
                }
                break;

            // Lock replies need no decoding; only the progress bar at the end is hidden.
            case NETWORK_CALL_DO_REPORT_LOCK:
                __("NETWORK_CALL_DO_REPORT_LOCK");
                break;

            case NETWORK_CALL_CREATE_REPORT:
                __("NETWORK_CALL_CREATE_REPORT");
                //neeed the id of the new report, which then goes all through the app so we can add details to it.
                idOfNewReport = "";
                // A queued create has no server reply, so later steps get the placeholder id
                // instead.
                if (response.equals(REPONSE_DOESNT_EXIST_SINCE_WE_ARE_QUEUEING_UP)) {
                    __("REPONSE_DOESNT_EXIST_SINCE_WE_ARE_QUEUEING_UP skip decoding it.,");
                    idOfNewReport = ID_DOESNT_EXIST_SINCE_WE_ARE_QUEUEING_UP;
                } else {
                    try {
                        JSONObject joCreateReportResponse = new JSONObject(response);
                        // The new report is the "createreport" object of the reply; a missing key
                        // throws JSONException and leaves the id as "".
                        JSONObject createReport = (JSONObject) joCreateReportResponse.get("createreport");
                        __("return_to_normal..........: " + createReport.get("return_to_normal"));
                        __("company_id................: " + createReport.get("company_id"));
                        __("branch_id.................: " + createReport.get("branch_id"));
                        __("incident_id...............: " + createReport.get("incident_id"));
                        __("incident_time.............: " + createReport.get("incident_time"));
                        __("owner_id..................: " + createReport.get("owner_id"));
                        __("user_id...................: " + createReport.get("user_id"));
                        __("incident_report_group_id..: " + createReport.get("incident_report_group_id"));
                        __("locked....................: " + createReport.get("locked"));
                        __("locked_timestamp..........: " + createReport.get("locked_timestamp"));
                        __("id........................: " + createReport.get("id"));
                        // The text form of the value, so a numeric 42 becomes "42"; the id then
                        // goes through the app as a string.
                        idOfNewReport = "" + createReport.get("id");
                    } catch (JSONException e) {
                        __("problem decoding response form create report! " + e.getMessage());
                        e.printStackTrace();
                    }
                }
                __("idOfNewReport IS -> " + idOfNewReport);

                // In queue replay mode the registered activity must be MainActivity; returning
                // here skips hiding the main-menu progress bar. Otherwise the new id is handed to
                // the create-report screen, if one is registered.
                if (MainActivity.currentlyProcessingNetworkQueue) {
                    __("CURRENTLY PROCESSING THE QUEUE ---------------NOW CALLING doNextNetworkingItemInQueue");
                    ((MainActivity) callMoveOnInMe).doNextNetworkingItemInQueue();
                    return;
                } else if (callMoveOnInMe == null) {
                    __("callMoveOnInMe null staying here.");

                } else {
                    __("callMoveOnInMe");
                    ((CreateWorkFlowIncidentReport) callMoveOnInMe).proceedToWorkFlowScreens(idOfNewReport);
                }

                break;

            case NETWORK_CALL_SAVEPAGE:
                __("NETWORK_CALL_SAVEPAGE");
                // The same replay rule applies as for create-report. Outside replay, a saved page
                // moves the detail screen on only when an activity is registered.
                if (MainActivity.currentlyProcessingNetworkQueue) {
                    __("CURRENTLY PROCESSING THE QUEUE ---------------NOW CALLING doNextNetworkingItemInQueue");
                    ((MainActivity) callMoveOnInMe).doNextNetworkingItemInQueue();
                    return;
                } else  if (callMoveOnInMe==null) {
                    __("do not move on.");
                } else {
                    __("moveOn()");
                    ((ViewWorkFlowIncidentDetails) callMoveOnInMe).moveOn("decodeResponse");
                }
                break;

            case NETWORK_CALL_UPLOAD_PHOTO:
                __("NETWORK_CALL_UPLOAD_PHOTO");
                // Outside replay an uploaded photo triggers no navigation; only the progress bar
                // is hidden.
                if (MainActivity.currentlyProcessingNetworkQueue) {
                    __("CURRENTLY PROCESSING THE QUEUE ---------------NOW CALLING doNextNetworkingItemInQueue");
                    ((MainActivity) callMoveOnInMe).doNextNetworkingItemInQueue();
                    return;
                }
                break;

            case NETWORK_CALL_SEND_REPORT:
                __("NETWORK_CALL_SEND_REPORT");
                // Outside replay the target is cast to ViewWorkFlowIncidentDetails with no null
                // check, so one must be registered when a report is sent.
                if (MainActivity.currentlyProcessingNetworkQueue) {
                    __("CURRENTLY PROCESSING THE QUEUE ---------------NOW CALLING doNextNetworkingItemInQueue");
                    ((MainActivity) callMoveOnInMe).doNextNetworkingItemInQueue();
                    return;
                } else {
                    __("moveOn() REPORT WILL BE OVER NOW, BACK TO MAIN MENU INSIDE MOVEON()");
                    ((ViewWorkFlowIncidentDetails) callMoveOnInMe).moveOn("decodeResponse2");
                }
                break;

            case NETWORK_CALL_UPDATE_TASK:
            case NETWORK_CALL_CREATE_NOTE:
                __("NETWORK_CALL_UPDATE_TASK or NETWORK_CALL_CREATE_NOTE");
                // Both codes share one branch: in replay mode they move to the next queued item,
                // and otherwise they only hide the progress bar.
                if (MainActivity.currentlyProcessingNetworkQueue) {
                    __("CURRENTLY PROCESSING THE QUEUE ---------------NOW CALLING doNextNetworkingItemInQueue");
                    ((MainActivity) callMoveOnInMe).doNextNetworkingItemInQueue();
                    return;
                }
                break;

            default:
                __("!!!!!!!!!!!!!!!!WARNING THIS NETWORK STATE WAS NOT RECOGNISED!!! " + networkCall);
        }
        __("OK");
        // progressbarOnMainMenu must already be set, since every path that reaches this step
        // dereferences it.
        progressbarOnMainMenu.setVisibility(View.INVISIBLE);
    }

    /**
     * Stores the reply under a key named after the call code, so each store overwrites the last
     * one. Six codes are stored, but loadUpCacheJSONresponse reads back only the three read calls.
     * These keys share the default preferences with the QUEUED_UP_REPORT_ keys but never collide
     * with them.
     */
    public static void cacheThisJSONresponse(String response, int state, Context c) {
        __("cacheThisJSONresponse -- C A C H E  J S O N --");
        switch (state) {
            case NETWORK_CALL_GETASSETS:
                __("NETWORK_CALL_GETASSETS");
                Tools.storeInput("NETWORK_CALL_GETASSETS", response, c);
                break;
            case NETWORK_CALL_GET_WORKFLOWS:
                __("NETWORK_CALL_GET_WORKFLOWS");
                Tools.storeInput("NETWORK_CALL_GET_WORKFLOWS", response, c);
                break;
            case NETWORK_CALL_GET_INCIDENT_DATA:
                __("NETWORK_CALL_GET_INCIDENT_DATA");
                Tools.storeInput("NETWORK_CALL_GET_INCIDENT_DATA", response, c);
                break;
            case NETWORK_CALL_DO_REPORT_LOCK:
                __("******wont cache NETWORK_CALL_DO_REPORT_LOCK");
                break;
            case NETWORK_CALL_CREATE_REPORT:
                __("******wont cache NETWORK_CALL_CREATE_REPORT");
                break;
            case NETWORK_CALL_SAVEPAGE:
                __("******wont cache NETWORK_CALL_SAVEPAGE");
                break;
            case NETWORK_CALL_UPLOAD_PHOTO:
                Tools.storeInput("NETWORK_CALL_UPLOAD_PHOTO", response, c);
                break;
            case NETWORK_CALL_SEND_REPORT:
                __("******wont cache NETWORK_CALL_SEND_REPORT");
                break;
            case NETWORK_CALL_UPDATE_TASK:
                __("NETWORK_CALL_UPDATE_TASK");
                Tools.storeInput("NETWORK_CALL_UPDATE_TASK", response, c);
                break;
            case NETWORK_CALL_CREATE_NOTE:
                __("NETWORK_CALL_CREATE_NOTE");
                Tools.storeInput("NETWORK_CALL_CREATE_NOTE", response, c);
                break;
            default:
                __("!!!!!!!!!!!!! WARNING cacheThisJSONresponse received an unknown STATE! add new state here " + state);
        }
    }

    /**
     * Returns a cached JSON response for a given state (state = which network call this is).
     *
     * @param state
     * @param c
     * @return, returns "" if nothing was previously cached there for this network call, "!EMPTY!" for an unknown state.
     */
    public static String loadUpCacheJSONresponse(int state, Context c) {
        __("loadUpCacheJSONresponse -- R E A D  C A C H E D  J S O N --");
        // Stays "!EMPTY!" only when the code has no case; a known code with nothing stored reads
        // back as "" from retrieveInput.
        String returnme = "!EMPTY!";
        switch (state) {
            case NETWORK_CALL_GETASSETS:
                __("NETWORK_CALL_GETASSETS");
                returnme = Tools.retrieveInput("NETWORK_CALL_GETASSETS", c);
                break;
            case NETWORK_CALL_GET_WORKFLOWS:
                __("NETWORK_CALL_GET_WORKFLOWS");
                returnme = Tools.retrieveInput("NETWORK_CALL_GET_WORKFLOWS", c);
                break;
            case NETWORK_CALL_GET_INCIDENT_DATA:
                __("NETWORK_CALL_GET_INCIDENT_DATA");
                returnme = Tools.retrieveInput("NETWORK_CALL_GET_INCIDENT_DATA", c);
                break;
            default:
                toast("cache code unknown " + state, c);
                __("WARNING cacheThisJSONresponse received an unknown STATE! add new state here " + state);
        }
        // Nothing cached for a known call reads back as "".
        if (returnme.length() == 0) {
            // user tried to load up something from the cache, but it does not exist, warn.
            __("WARNING YOU TRIED TO GET SOMETHIGN FROM THE CACHE BUT IT DOES NOT EXIST!");
            Tools.toast("Cache does not exist for this", c);
        }
        return returnme;
    }



    /**
     * Posts to the main looper, so it can be called from any thread. The null check on the context
     * runs inside the post, and only the log line runs on the caller's thread.
     */
    public static void toast(final String s, final Context c) {
        __("----------------toasting -> " + s);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A null context only logs, so callers may pass one without the toast crashing.
                if(c==null) {
                    __("context is null!");
                } else {
                    Toast.makeText(c, s, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * A linear search that returns the first branch whose id matches, or null if none does. If
     * App.branches is null, the warning is logged and the size() call then throws
     * NullPointerException.
     */
    private StringWithId getBranchNameFromID(int id) {
        if (App.branches == null) __("WARNING App.branches IS NULL!!!");
        for (int i = 0; i < App.branches.size(); i++) {
            if (App.branches.get(i).id == id) {
                return App.branches.get(i);
            }
        }
        __("******** WARNING getBranchNameFromID could not find id " + id + " App.branches SIZE " + App.branches.size());
        return null;
    }


    /**
     * Returns -1 for a missing key, a JSON null or a value that does not parse as an int, such as
     * "12.5" or "abc". A real -1 from the server cannot be told apart from these cases.
     */
    public static int getInt(JSONObject dob, String key) throws JSONException {
        int i = -1;

        // isNull is true both for an absent key and for an explicit JSON null, so neither reaches
        // the parse step.
        if (dob.isNull(key)) {
            if (Tools.warnWhenNotFound)
                __("*warning getInt() could not find " + key);
        } else {
            try {
                // Reading through getString lets a number 7 and a string "7" both give 7.
                i = Integer.parseInt(dob.getString(key));
            } catch (Exception e) {
                if (Tools.warnWhenNotFound)
                    __("Cannot parse int!! (" + dob.getString(key) + ") for " + key + " ->>>" + e.getMessage());
            }
        }
        return i;
    }

    /**
     * Unlike getInt there is no isNull check, so an absent key throws JSONException from getString
     * to the caller. Only a value that is present but unparsable gives -1.
     */
    public static long getLong(JSONObject dob, String key) throws JSONException {
        long i = -1;
        try {
            i = Long.parseLong(dob.getString(key));
        } catch (NumberFormatException e) {
        }
        ;
        return i;
    }

    /**
     * Any failure, including an absent key, gives "", so callers never see an exception from this
     * method.
     */
    public static String getString(JSONObject dob, String key) throws JSONException {
        String s = "";
        try {
            s = dob.getString(key);
        } catch (Exception e) {
        }
        ;
        return s;
    }

    /**
     * A null date is replaced by the current time, so this always returns a string.
     */
    public static String getDateString(Date d) {
        if (d == null) {
            __("*warning* date passed in was null, we will assume that this is 'now' and make a new one");
            d = new Date();
        }
        // hh is the 12-hour clock and a adds the marker, so a time of 14:05:09 shows its time part
        // as "02:05:09 PM".
        CharSequence dateString = new DateFormat().format("yyyy-MM-dd hh:mm:ss a", d);
        __("dateString is ->" + dateString);
        return dateString.toString();
    }

    /**
     * Also writes MainActivity.HAVE_CONNECTIVITY. Only the return value is forced to false by the
     * test switch; HAVE_CONNECTIVITY keeps the real state.
     */
    public static boolean isConnected(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected here. The Wi-Fi check below is
        // used only for logging.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        boolean isWiFi = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        MainActivity.HAVE_CONNECTIVITY = isConnected;
        // NET_HACKED_OFF_TO_TEST_CACHE makes every caller behave as if offline, which drives
        // doNetworkCall into its cache and queue paths.
        if (MainActivity.HAVE_CONNECTIVITY == false || MainActivity.NET_HACKED_OFF_TO_TEST_CACHE) {
            __("HAVE_CONNECTIVITY? " + MainActivity.HAVE_CONNECTIVITY);
            __("NET_HACKED_OFF_TO_TEST_CACHE? " + MainActivity.NET_HACKED_OFF_TO_TEST_CACHE);
            if (MainActivity.NET_HACKED_OFF_TO_TEST_CACHE)
                __("!!!!!!!!!THIS MEANS THE APP WILL BEHAVE AS IF IT HAS NO NETWORK FOR TESTING ONLY!!!!!!!!!");
            isConnected = false;
        } else {
            __("isConnected " + isConnected + "      and is it WIFI? " + isWiFi);
        }
        return isConnected;
    }

    /**
     * The dialog is built in a second post nested inside the first one; hideProgressBar posts
     * twice to match this order. c has to be an Activity context for the dialog window to open.
     */
    private void showProgressBar(final Context c, final String message) {
        __("MAKING PROGRESS BAR=============================" + message);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Tools.__("SHOWING PROGRESS DIALOG.");
                            mProgressDialog = new ProgressDialog(c);
                            mProgressDialog.setMessage(message);
                            mProgressDialog.show();
                        }
                    });
                } catch (Exception e) {
                    __("WARNING PROBLEM SHOWING THIS DIALOG! " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posted twice, as showProgressBar builds the dialog in a second post, so a hide that follows a
     * show runs after the dialog exists. The dialog is dismissed, so its window goes with it.
     */
    private void hideProgressBar() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The isShowing check makes a hide with no dialog, or a repeated hide, do
                        // nothing.
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            Tools.__("Hide progress bar.");
                            mProgressDialog.dismiss();
                        }
                    }
                });
            }
        });
    }

    /**
     * A null view does nothing; otherwise the keyboard is hidden for that view's window, with the
     * HIDE_NOT_ALWAYS flag.
     */
    public static void hideKeyboard(Context c, View view) {
        __("hidekeyboard");
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static final String SPECIAL_STRING_DATE_A = "Date of birth";
    public static final String SPECIAL_STRING_DATE_B = "date of birth";
    public static final String SPECIAL_STRING_DATE_C = "Date Payment";
    public static final String SPECIAL_STRING_DATE_D = "date payment";
    public static final String SPECIAL_STRING_DATE_E = "Payment Date";

    /**
     * Remembers the question so that the picked date is written into it. showTimePickerToo is not
     * passed on, so only a date is asked for.
     */
    public static void setAnswerForDateAndShowPicker(Question q, TextView dateButton, TextView nextFocus, Activity activity, boolean showTimePickerToo) {
        __("--------setAnswerForDateAndShowPicker----------");
        Tools.questionToSetDateOn_DOB = q; //hold onto this and clear it later ffs.
        // Always called with false here, so Tools.dateJustPicked is not set through this path.
        popupDateDialog(dateButton, nextFocus, activity, false); //TODO// REMOVE THIS??
    }

    /**
     * Milliseconds in a day; the value fits exactly in a float.
     */
    public final static float MS_IN_DAY = 86400000; //60 * 60 * 24 * 1000;

    /**
     * Shows a date picker and writes the chosen day into dateButton as yyyy-MM-dd, then into the
     * held question if one is set. With showTimePickerToo, a 12-hour time picker follows; it
     * appends the time to the button and sets dateJustPicked. Focus moves to nextFocus as soon as
     * the date is set.
     */
    public static void popupDateDialog(final TextView dateButton, final TextView nextFocus, final Activity activity, final boolean showTimePickerToo) {
        __("popupDateDialog");
        DatePickerFragment datePickerFragment = new DatePickerFragment() {
            @Override
            public void onDateSet(DatePicker view, final int year, final int month, final int day) {
                __("onDateSet");
                final Calendar c = Calendar.getInstance();
                // The hour and minute come from the current time, so a date picked without the
                // time picker keeps the minute at which it was chosen.
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int min = c.get(Calendar.MINUTE);
                // The DatePicker gives a zero-based month, which Calendar.set also expects, so the
                // month is passed on unchanged.
                c.set(year, month, day, hour, min, 0); //the time returned, is to the minute that the data came.

                String myFormat = "yyyy-MM-dd";
                // A fixed locale keeps the output format the same whatever the device language is.
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.UK);
                dateButton.setText(sdf.format(c.getTime()));
                if (Tools.questionToSetDateOn_DOB != null) {
                    __("*special case* questionToSetDateOn was asssigned as " + dateButton.getText());
                    // PERSISTS THE CHOSEN DATE OF BIRTH HERE!
                    Tools.questionToSetDateOn_DOB.setUserSelectedAnswerAsString(dateButton.getText() + "");
                }

                if (showTimePickerToo) {
                    //Launch a time picker.
                    TimePickerDialog.OnTimeSetListener mTimeSetListener =
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hour, int min) {
                                    c.set(year, month, day, hour, min, 0); //the time returned, is to the minute that the data came.

                                    String hourToPrint = "" + hour;
                                    // Pads single digits, so hour 7 and minute 5 print as "07:05".
                                    if (hourToPrint.length() == 1) hourToPrint = "0" + hourToPrint;
                                    String minuteToPrint = "" + min;
                                    if (minuteToPrint.length() == 1)
                                        minuteToPrint = "0" + minuteToPrint;
                                    Tools.__("Time set to: " + hourToPrint + " : " + minuteToPrint);

                                    // Appended to the date already on the button, which then reads
                                    // the date followed by ", 07:05".
                                    dateButton.setText(dateButton.getText() + ", " + hourToPrint + ":" + minuteToPrint);
                                    long oneMinuteInMS = 1000 * 60;
                                    // Calendar.set leaves the current milliseconds in place, and
                                    // dividing then multiplying by 1000 removes them. A pick of
                                    // 07:05 with 345 ms left over becomes 07:06:00.000.
                                    Tools.dateJustPicked = new Date((c.getTimeInMillis() + oneMinuteInMS) / 1000 * 1000); // round it up a bit from MS to SEC.
                                    __("-->which is " + Tools.dateJustPicked.toString());
                                }
                            };
                    // Opens at the current hour and minute; false selects 12-hour mode.
                    new TimePickerDialog(activity, mTimeSetListener, hour, min, false).show();
                }
                // Runs straight after the time picker is shown, not after it is answered.
                nextFocus.requestFocus();
                __("dialog shut.");
            }
        };
        // Shown through the activity's platform fragment manager under the tag "datePicker".
        datePickerFragment.show(activity.getFragmentManager(), "datePicker");
    }

    /**
     * Removes every QUEUED_UP_REPORT_* key.
     */
    public void deleteQueue(Context c) {
        __("deleteAllPrefs");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(QUEUED_UP_REPORT_NETWORK_CALL_CREATE_REPORT);
        editor.remove(QUEUED_UP_REPORT_NETWORK_CALL_SAVEPAGE);
        editor.remove(QUEUED_UP_REPORT_NETWORK_CALL_UPLOAD_PHOTO);
        editor.remove(QUEUED_UP_REPORT_NETWORK_CALL_SEND_REPORT);
        editor.remove(QUEUED_UP_REPORT_NETWORK_CALL_UPDATE_TASK);
        editor.remove(QUEUED_UP_REPORT_NETWORK_CALL_CREATE_NOTE);
        // A single commit applies all six removals together; cached replies such as the asset list
        // are left in place.
        editor.commit();
    }

    /**
     * Writes to the default shared preferences. The queue, the reply cache and the queue-state
     * lookups all go through this method.
     */
    public static void storeInput(String name, String value, Context c) {
        __("storeInput() NAME TO STORE UNDER IS [" + name + "] -> (value follows on next line)\n" + value);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(name, value);
        // commit writes synchronously and returns only when done, so a retrieveInput straight
        // afterwards sees the new value.
        editor.commit();
    }

    /**
     * Returns "" for a key never stored. The cache and queue code rely on this, treating length 0
     * as nothing being there.
     */
    public static String retrieveInput(String name, Context c) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        return preferences.getString(name, "");
    }

    /* Checks if external storage is mounted read-only */
    public static boolean isExternalStorageReadOnly() {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is mounted for read and write */
    public static boolean isExternalStorageAvailable() {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            return true;
        }
        return false;
    }

    /**
     * The bitmap is encoded at its current size; the toast reports that size. JPEG quality 50 is
     * used, and Base64.DEFAULT inserts line breaks into the text.
     */
    public static String processBitmap(Bitmap imageBitmap, Context c) {
        Tools.toast("Scaled image to " + imageBitmap.getWidth() + " " + imageBitmap.getHeight(), c);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Reads the stream twice: first for the bounds only, then for the pixels, with a stream closed
     * and reopened in between, since the first read uses it up.
     */
    public static Bitmap getBitmap(Uri uri, Activity a) throws FileNotFoundException {
        InputStream is = a.getContentResolver().openInputStream(uri);
      /* Find the width and heights of the image we got */
        __("getbitmap ");

        // Only the width drives the sampling. A 2000-pixel-wide photo gives 2000 / 550 = 3, which
        // the decoder rounds down to the power of two 2.
        int targetW = 550;
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
      /* The decode bounds. */
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, bmOptions);
        IOUtils.closeQuietly(is);
        int photoW = bmOptions.outWidth;
        int outHeight = bmOptions.outHeight;

      /*
       * Now find out how much smaller we can go. If inSampleSize == 2, that
       * means the bitmap is scaled down by 2, if it ==4 its 1/4 of its
       * original size etc.
       */
        int scaleFactor = photoW / targetW;
        __("scale factor " + scaleFactor);

        bmOptions.inJustDecodeBounds = false;
        // A photo narrower than 550 gives 0 from the integer division, and the decoder treats any
        // value below 1 as 1, giving full size.
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;
        InputStream is2 = a.getContentResolver().openInputStream(uri);

        Bitmap bitmap1 = BitmapFactory.decodeStream(is2, null, bmOptions);
        IOUtils.closeQuietly(is2);
        __("the bitmap we got is " + bitmap1);

        return bitmap1;
    }

    /**
     * For a content URI it returns the file path stored in the media DATA column. For a file URI,
     * or any other scheme, it returns the URI's own text unchanged.
     */
    public static String getFileNameByUri(Context context, Uri uri) {
        __("getFileNameByUri");
        Uri filePathUri = uri;
        if (uri.getScheme().toString().compareTo("content") == 0) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the provider has no
                // DATA column. An empty cursor skips this, and the URI itself is returned.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  // Column index for the specified column name
                filePathUri = Uri.parse(cursor.getString(column_index));
            }
            cursor.close();
        } else if (uri.getScheme().compareTo("file") == 0) {
            //It's a media image, like shot with our camera.
        }
        __("full path: " + filePathUri);
        return filePathUri + "";
    }

    /**
     * Decodes the photo at roughly 640 by 480, rotates it by its EXIF orientation, shows it in the
     * button and saves it as JPEG under merlintmp on external storage. It returns the saved file's
     * absolute path, or "" if saving failed.
     */
    public static String makeSmallerImage(ImageButton ib, String path, String kind, Context c) {
        __("////////////////////////////////////////////////////");
        __("//////////////////////////////////makeSmallerImage");
        __("////////////////////////////////////////////////////");

        String pathTmp = "";
            // Also stored in the static lowQualityImage, which keeps the last processed image.
            lowQualityImage = decodeSampledBitmapFromFile(path, IMAGE_WIDTH_DESIRED, IMAGE_HEIGHT_DESIRED);
            __("lowQualityImage : " + lowQualityImage.getWidth() + " x " + lowQualityImage.getHeight());

            // rotate the photo if needed
            Bitmap rotated = rotateIfNeeded(path, c);
            if (rotated != null) lowQualityImage = rotated;

            __("set image bitmap for viewing " + lowQualityImage.getWidth() + " x " + lowQualityImage.getHeight());
            ib.setVisibility(View.VISIBLE);
            ib.setImageBitmap(lowQualityImage);

            // The timestamp keeps names distinct, so kind "x" at millisecond 123 gives
            // "image_x_123.jpg".
            String filename = "image_" + kind + "_" + System.currentTimeMillis();
            String fileNameExtension = ".jpg";

            // The folder sits under the external storage root; mkdirs does nothing if it already
            // exists.
            File sdCard = Environment.getExternalStorageDirectory();
            String imageStorageFolder = File.separator + "merlintmp" + File.separator;
            File destinationDIR = new File(sdCard, imageStorageFolder);
            destinationDIR.mkdirs();

            File destinationFile = new File(sdCard, imageStorageFolder + filename + fileNameExtension);

            try {
                __("Attempting to save image to " + destinationFile.getAbsolutePath());
                FileOutputStream out = new FileOutputStream(destinationFile);
                lowQualityImage.compress(Bitmap.CompressFormat.JPEG, 70, out); //The quality is what made it smaller.
                out.flush();
                out.close();
                // Set only after the stream has been flushed and closed, so a path is returned
                // only when the write completed.
                pathTmp = destinationFile.getAbsolutePath();
                __("Image saved. photoPath is now :" + pathTmp);
            } catch (Exception e) {
                __("ERROR saving image! " + e.toString());
            }
        return pathTmp; //path to the image
    }

    /**
     * Try rotate if needed. returns NULL if the image should not be rotated.
     *
     * @param imagePath
     * @param c
     * @return
     */
    public static Bitmap rotateIfNeeded(String imagePath, Context c) {
        try {
            __("rotateIfNeeded ---> " + imagePath);

            File f = new File(imagePath);

            ExifInterface exif = new ExifInterface(f.getPath());
            // Photos without the tag count as normal. Flipped and transposed orientations are not
            // matched below, so they stay at angle 0 and are not rotated.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            int angle = 0;

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                angle = 90;
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                angle = 180;
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                angle = 270;
            }

            __("angle:" + angle);
            Matrix mat = new Matrix();
            // postRotate turns by the given degrees clockwise.
            mat.postRotate(angle);

            BitmapFactory.Options options = new BitmapFactory.Options();

            // Decoded at the size makeSmallerImage shows and saves, not at the photo's full size.
            Bitmap bmp   = decodeSampledBitmapFromFile(imagePath, IMAGE_WIDTH_DESIRED, IMAGE_HEIGHT_DESIRED);
            if(bmp==null) __("warning!!!!!!!!!!!!!!!! bmp is still null");

            // The decode above runs even when no rotation is needed.
            if(angle==0) { __("NO NEED TO ROTATE"); return null; }

            // For 90 or 270 degrees the width and height swap, so a 640 by 480 image comes out 480
            // by 640; filtering smooths the result.
            Bitmap bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);

            ByteArrayOutputStream bos=new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG,100,bos);
            return bitmap;


        }
        catch (IOException io) {
            __("-- Error in setting image "+io.getMessage());
            io.printStackTrace();
        }
        catch(OutOfMemoryError oom) {
            __("-- OOM Error in setting image "+oom.getMessage());
            // An out-of-memory error is caught, so the caller gets null and keeps its unrotated
            // image.
            toast("Out of memory",c);
            oom.printStackTrace();
        }
        return null;
    }


    /**
     * Decode and sample down a bitmap from a file to the requested width and height.
     *
     * @param path      The path to the image to decode.
     * @param reqWidth  The requested width of the resulting bitmap.
     * @param reqHeight The requested height of the resulting bitmap.
     * @return A bitmap sampled down from the original with the same aspect ratio.
     */
    public static Bitmap decodeSampledBitmapFromFile(
            String path, int reqWidth, int reqHeight) {
        __("decodeSampledBitmapFromFile - you asked for " + reqWidth + " x " + reqHeight);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int width = 0;
        int height = options.outHeight;
        // Applies to the pixel decode below: RGB_565 uses 2 bytes per pixel and has no alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565; //bit shrink from default 8 bits??
        width = options.outWidth;

        int inSampleSize = 1;

        // The sample size starts from the height ratio, rounded to the nearest whole number. A
        // 3264 by 2448 photo gives 2448 / 480 = 5.1, so 5.
        if (height > reqHeight) {
            inSampleSize = Math.round((float) height / (float) reqHeight);
        }
        int expectedWidth = width / inSampleSize;
        // If the width would still be too large, the width ratio replaces it. In the example 3264
        // / 5 = 652 is over 640, so round(3264 / 640 = 5.1) gives 5 again.
        if (expectedWidth > reqWidth) {
            inSampleSize = Math.round((float) width / (float) reqWidth);
        }
        __("Original image was " + width + " x " + height);
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        // The decoder rounds the sample size down to a power of two, so 5 becomes 4 and the
        // example decodes at 816 by 612. An unreadable file reports -1 bounds, keeps the sample
        // size at 1, and returns null here.
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Encodes at full JPEG quality, unlike processBitmap, which uses quality 50; Base64.DEFAULT
     * adds line breaks.
     */
    public static String convertToBase64(Context c, Bitmap b) {
        return Base64.encodeToString(Tools.convertBitmapToByteArray(c, b), Base64.DEFAULT);
    }

    public static byte[] convertBitmapToByteArray(Context context, Bitmap bitmap) {

        // The starting capacity is one byte per pixel, 307200 for 640 by 480; the buffer grows if
        // the JPEG is larger.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(bitmap.getWidth() * bitmap.getHeight());
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, buffer);

        return buffer.toByteArray();
    }

    /**
     * Logs in pieces of at most 3000 characters, which come back through __ under 3000 and so do
     * not recurse into this method again.
     */
    public static void logLargeString(String str) {
        int lengthToPrint = 3000;
        if (str.length() < lengthToPrint) lengthToPrint = str.length();
        if (lengthToPrint <= 0) {
            __("NOTHING LEFT TO PRINT");
        } else {
            // The default mode logs only the first 3000 characters, then a notice that the rest
            // was skipped.
            if (onlyPrintStartOfLongStringsToAvoidOOM) {
                __(str.substring(0, lengthToPrint));
                __("STRING WAS TOO LONG WONT PRINT ALL.");
            } else {
                __(str.substring(0, lengthToPrint));
                // Full mode recurses on the remainder. A 7000-character string logs 3000, 3000 and
                // 1000, and then the empty rest logs "NOTHING LEFT TO PRINT".
                Tools.logLargeString(str.substring(lengthToPrint));
            }
        }
    }

    /**
     * The context is not used; the value is wrapped as milliseconds since the epoch.
     */
    public static Date getDateFromMS(long dateInMS, Context c) {
        return new Date(dateInMS);
    }

    private void setPositionForGetArray(String body) {
        // Skips "incident_id" plus one more character, 12 in all, to reach the value. The body
        // must contain "incident_id"; otherwise indexOf returns -1 and the cut starts at index 11.
        String afterIncidentId = body.substring(body.indexOf("incident_id") + 12, body.length());
        // Takes the text up to the last comma of the remainder and parses it, so for
        // "incident_id=3," the remainder "3," gives 3. With no later comma, substring throws. Any
        // further commas put non-digits before the last one, and parseInt then throws
        // NumberFormatException back to doNetworkCall's caller.
        Tools.positionForGetArray = Integer.parseInt(afterIncidentId.substring(0, afterIncidentId.lastIndexOf(',')).trim());
        __("----positionForGetArray becomes: " + Tools.positionForGetArray);
    }

    /**
     * The logging helper used throughout the class. It writes under tag "App" only when DEBUG is
     * on. Strings over 3000 characters go to logLargeString, and its pieces come back here and are
     * gated by DEBUG.
     */
    public static void __(String s) {
        //no more worries of adding to the code, if the debug is off, it wont show.
        if(s.length()>3000) {
            Tools.__("BIG STRING COMING UP");
            loggingLargeString = true;
            Tools.logLargeString(s);
        } else if (DEBUG) Log.d("App","Tools#######"+s);
    }

}
