/*
 * Keeps the app's shared state in static fields and fills them from server replies: the cached
 * token, the preferences, and the lists of SOPs, incident types, branches, incidents, tasks and
 * workflows. Loading is a chain driven by networkState. A login caches the token, moves the state
 * to GETASSETS and calls downloadAllAssets_NEW, which passes the request for the current state to
 * Tools.doNetworkCall. The load methods turn the JSON replies into those arrays and tell the
 * screens through EventBus RefreshEvents or direct calls. Synchronous requests go through
 * merlin.send instead, and after a 401 they log in again and retry, sharing the retriesRemaining
 * counter.
 */
package uk.co.alnomex.merlin;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ralletor.merlinlib.LoginError;
import uk.co.ralletor.merlinlib.Merlin;
import uk.co.ralletor.merlinlib.MerlinError;
import uk.co.ralletor.merlinlib.SOP;
import uk.co.alnomex.merlin.Common.Tools;
import uk.co.alnomex.merlin.dataobjs.workflows.Answer;
import uk.co.alnomex.merlin.dataobjs.workflows.Branch;
import uk.co.alnomex.merlin.dataobjs.workflows.Detail;
import uk.co.alnomex.merlin.dataobjs.workflows.Incident;
import uk.co.alnomex.merlin.dataobjs.workflows.Information;
import uk.co.alnomex.merlin.dataobjs.workflows.Mapping;
import uk.co.alnomex.merlin.dataobjs.workflows.Question;
import uk.co.alnomex.merlin.dataobjs.workflows.RefreshEvent;
import uk.co.alnomex.merlin.dataobjs.workflows.StringWithId;
import uk.co.alnomex.merlin.dataobjs.workflows.Task;
import uk.co.alnomex.merlin.dataobjs.workflows.WorkFlow_Incident_Type;

/**
 * A single instance, stored in the static field app by onCreate, so the static helpers below can
 * reach the context and the merlin object.
 */
public class App extends Application {

    /**
     * Period of the repeating alarm in seconds; setAlarm multiplies it by 1000, so 300 becomes
     * 300000 ms between broadcasts.
     */
    public static final int refreshSeconds = 300;
    /**
     * These start as empty arrays or lists rather than null. Each load method assigns a new array
     * or list and then fills it, so a reader that runs during a load can see empty or null slots
     * that are still being populated.
     */
    public static SOP[] sops = new SOP[0];
    public static ArrayList<StringWithId> types = new ArrayList<>();
    public static ArrayList<StringWithId> branches = new ArrayList<>();
    public static Incident[] incidents = new Incident[0];
    public static Task[] tasks = new Task[0];
    public static WorkFlow_Incident_Type[] workflows = new WorkFlow_Incident_Type[0];
    /**
     * Read from merlin in onCreate and read again at the start of doGetAssets.
     */
    public static String currentDir, updateDir;
    /**
     * downloadAllAssets_NEW switches on this value. doLogon and the offline branch set it to
     * GETASSETS; this code never sets it back to LOGIN.
     */
    public static int networkState = Tools.NETWORK_CALL_LOGIN;//always start off by logging on, then we'll chain off the result of that.
    /**
     * Shared by loadBranches and downloadJSON. Each 401 reply decrements it and logs in again, and
     * any other reply resets it to 3. Starting from 3, four 401s in a row give three re-logins
     * (3→2→1→0), and the fourth 401 throws LoginError.
     */
    static int retriesRemaining = 3;
    @Nullable
    public static String tokenCache;
    @NonNull
    private static final String TAG = "App";
    @NonNull
    public static SharedPreferences prefs;
    @NonNull
    public static App app;
    @NonNull
    public Merlin merlin;
    Context context;
    boolean newNetworking = true;


    public void onCreate() {
        super.onCreate();
        // Both static fields are set first, because requestUpdate and the static methods that read
        // prefs depend on them.
        app = this;
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Built from the base context. currentDir and updateDir are read from it straight away, so
        // they have values before any load runs.
        merlin = new Merlin(getBaseContext());
        currentDir = merlin.getCurrentDir();
        updateDir = merlin.getUpdateDir();
        // replies can arrive before MainActivity swaps in its own progress and info views
        Tools.progressbarOnMainMenu = new ProgressBar(this);
        Tools.tvInfoOnMainMenu = new TextView(this);
        // Runs on every process start. The PendingIntent in setAlarm is the same each time, so the
        // schedule is re-registered rather than added a second time.
        setAlarm(this);
        log("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
        log("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
        log("App created");
        log("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
        log("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");


    }

    public static String getServer() {
        return prefs.getString("server", "http://");
    }

    /**
     * Static, so code without a context can start UpdateService; it relies on app having been set
     * in onCreate.
     */
    public static void requestUpdate() {
        log("APP requestUpdate");
        Intent mServiceIntent = new Intent(app, UpdateService.class);
        app.startService(mServiceIntent);

    }

    //uses the cached token, otherwise logs on with the credentials from prefs.
    @NonNull
    public String getToken() throws JSONException, LoginError, IOException {
        // A cache miss does more than fetch a token. doLogon also moves networkState on and starts
        // downloadAllAssets_NEW, so any call to getMerlinRequestURLwithToken can start the asset
        // chain. The value returned can still be null if the login call returned null.
        if (tokenCache != null) {
            return tokenCache;
        } else {
            doLogon();//NOTE Logon caches the token details for general usage by the app, so no further JSON parse necessary here
            return tokenCache;
        }
    }

    private void cacheToken(String t) {
        tokenCache = t;
    }

    /**
     * Missing credentials are sent as empty strings. If doMerlinLogin throws, neither the token
     * nor networkState changes, because the exception leaves before those lines run.
     */
    public void doLogon() throws IOException, JSONException, LoginError {
        cacheToken(merlin.doMerlinLogin(prefs.getString("username", ""), prefs.getString("password", ""), getMerlinRequestURL()));
        // Logs only whether a token came back, never the token itself.
        log("token iks " + (tokenCache != null ? "received" : "null"));

        networkState = Tools.NETWORK_CALL_GETASSETS;//continue on to the next step (getting the assets)
        // This is also reached when loadBranches or downloadJSON log in again after a 401, so each
        // retry restarts the GETASSETS request as well.
        downloadAllAssets_NEW();

    }

    public String getMerlinRequestURLwithToken() throws LoginError, IOException, JSONException {
        String token = getToken();
        return getMerlinRequestURL() + "/token/" + token;
    }

    public String getMerlinRequestURL() {
        return getServer() + "/api/request";
    }

    /**
     * Re-reads both directories, then runs the chain from whatever networkState currently holds
     * rather than from LOGIN. Exceptions are caught here, so the declared throws never come from
     * this body.
     */
    public void doGetAssets() throws IOException, JSONException {
        log("///////////doGetAssets//////////");
        currentDir = merlin.getCurrentDir();
        updateDir = merlin.getUpdateDir();
        boolean success = false;
        try {
            if (newNetworking) {
                log("USING NEW NETWORKING");
                downloadAllAssets_NEW();
            }
            success = true;
        } catch (Exception e) {
            log("Error downloading assets " + e.getMessage());
        } finally {
            // Only failure is reported here. The success event comes later, from loadIncidents,
            // once the reply has been parsed.
            if (!success) EventBus.getDefault().post(new RefreshEvent(false));
        }
    }

    //runs the network call for the current networkState
    public void downloadAllAssets_NEW() {
        log("--downloadAllAssets_NEW--");
        Tools t = new Tools();
        // Only the LOGIN, GETASSETS and GET_WORKFLOWS states start a call; any other value is
        // logged and the chain stops.
        switch (networkState) {
            case Tools.NETWORK_CALL_LOGIN:
                log("////////////////////////////////NETWORK_CALL_LOGIN");
                try {
                    if (Tools.isConnected(context)) doLogon();//doLogon() triggers the next network call
                    else {
                        log("WILL SKIP LOGON SINCE NO NET DETECTED");
                        // When offline, the GETASSETS request below still goes out with whatever
                        // token is cached; with no token the URL ends in "/token/null".
                        networkState = Tools.NETWORK_CALL_GETASSETS;//skip the logon stage
                        downloadAllAssets_NEW();
                    }
                } catch (Exception e) {
                    log("Exception Logging in!! " + e.getMessage());
                    // The chain stops here; whoever waits on this refresh is told it failed.
                    EventBus.getDefault().post(new RefreshEvent(false));
                }
                break;
            case Tools.NETWORK_CALL_GETASSETS:
                log("////////////////////////////////NETWORK_CALL_GETASSETS");
                Tools.callMoveOnInMeApp = this;// lets Tools call back into this non activity class
                try {
                    // The body is a loose JSON text with unquoted keys, sent as written.
                    String jsonReq = "{req:\"getassetslist\", getassetslist:{}}";
                    log("JSON is as follows:");
                    log("\n" + jsonReq + "\n");
                    boolean needProgressBar = false;
                    // The URL is built inline from tokenCache instead of calling getToken, so this
                    // step never triggers a login. Tools handles the reply; this method does not
                    // parse it.
                    t.doNetworkCall(Tools.NETWORK_CALL_GETASSETS, App.getServer() + "/api/request/token/" + tokenCache, context, jsonReq, needProgressBar);
                } catch (Exception e) {
                    log("Exception doing NETWORK_CALL_GETASSETS in!! " + e.getMessage());
                    e.printStackTrace();
                }
                break;
            case Tools.NETWORK_CALL_GET_WORKFLOWS:
                log("////////////////////////////////NETWORK_CALL_GET_WORKFLOWS");
                Tools.callMoveOnInMeApp = this;// lets Tools call back into this non activity class
                try {
                    // loadWorkflows expects the reply to this request to hold a "geticons" object.
                    String jsonReq = "{req:\"geticons\", geticons:{}}";
                    log("JSON is as follows:");
                    log("\n" + jsonReq + "\n");
                    boolean needProgressBar = false;
                    t.doNetworkCall(Tools.NETWORK_CALL_GET_WORKFLOWS, App.getServer() + "/api/request/token/" + tokenCache, context, jsonReq, needProgressBar);
                } catch (Exception e) {
                    log("Exception doing NETWORK_CALL_GET_WORKFLOWS in!! " + e.getMessage());
                }
                break;
            default:
                log("UNKNOWN NETWORK STATE HERE " + networkState);
                break;
        }
    }

    /**
     * A synchronous fetch of branches only, using a token URL that may itself log in first. On
     * success it rebuilds the static branches list from the "getassetslist.branches" array.
     */
    public void loadBranches() throws JSONException, LoginError, IOException {
        log("============loadBranches===========");
        JSONObject jsonObjB;
        try {
            jsonObjB = merlin.send("{req:\"getassetslist\", getassetslist:{type:\"branches\"}}", getMerlinRequestURLwithToken());
        } catch (JSONException e) {
            log("no JSON in the server response");
            throw e;
        }
        // Guards against merlin.send returning null as well as throwing, and turns both into a
        // JSONException.
        if (jsonObjB == null) {
            throw new JSONException("unknown JSON error");
        }
        // When the server returns a 401, this logs in again and calls itself. The recursive call
        // does the real parsing, or throws LoginError once the retries are used up.
        if (jsonObjB.has("status") && jsonObjB.getInt("status") == 401) {
            if (retriesRemaining < 1) {
                throw new LoginError("You aren't logged in", 401);
            }
            retriesRemaining--;
            log("not logged in, attempting re-login");
            doLogon();
            loadBranches();
        } else {
            if (!jsonObjB.has("getassetslist")) {
                log("no assets in xml supplied");
                throw new JSONException("unknown JSON error");
            }
            // A reply that is not a 401 restores the full retry budget for the next request.
            retriesRemaining = 3;
            //here we'll create the actual array of data that we need
            branches = new ArrayList<>();
            if (!jsonObjB.getJSONObject("getassetslist").has("branches")) {
                log("no branches found!");
            } else {
                JSONArray t = jsonObjB.getJSONObject("getassetslist").getJSONArray("branches");
                log("FOUND " + t.length() + " BRANCHES (basically places) WILL PRINT 10 for brevity");
                for (int i = 0; i < t.length(); i++) {
                    JSONObject branch = t.getJSONObject(i);
                    int id = Tools.getInt(branch, "id");
                    String title = branch.getString("title");
                    branches.add(new StringWithId(title, id));
                    // Every branch is added, but only indices 0 to 9 are logged; with 25 branches,
                    // 15 go unlogged.
                    if (i < 10) log(i + "// BRANCH id " + id + " " + title);
                }
            }
        }
    }

    /**
     * Takes an already parsed reply and rebuilds the types list from "dob_incident_types"; if that
     * key is missing the list ends up empty.
     */
    public void loadTypes(JSONObject jsonObj) throws JSONException {
        log("============loadTypes===========");
        //here we'll create the actual array of data that we need
        types = new ArrayList<>();
        if (!jsonObj.has("dob_incident_types")) {
            log("no types found!");
        } else {

            JSONArray t = jsonObj.getJSONArray("dob_incident_types");
            for (int i = 0; i < t.length(); i++) {
                JSONObject type = t.getJSONObject(i);
                int id = Tools.getInt(type, "id");
                String title = type.getString("title");
                types.add(new StringWithId(title, id));
                log("ADDING TYPE " + title + " ID " + id);
            }
        }
    }


    /**
     * TaskFragment.refreshDone is called on both paths, so the task list redraws even when the
     * reply has no tasks.
     */
    public void loadTasks(JSONObject jsonObj) throws JSONException {
        log("============loadTasks===========");
        if (!jsonObj.has("tasks")) {
            log("no tasks found!");
            tasks = new Task[0];
            TaskFragment.refreshDone();
        } else {
            JSONArray tasksA = jsonObj.getJSONArray("tasks");
            // The array is assigned before it is filled. If a field is missing, org.json throws
            // out of the loop, leaving later slots null and skipping refreshDone.
            tasks = new Task[tasksA.length()];
            log("made tasks array " + tasks.length);
            for (int i = 0; i < tasks.length; i++) {

                JSONObject task = tasksA.getJSONObject(i);
                String id = task.getString("id");
                long taskId = Tools.getLong(task, "task_id");
                String role = task.getString("role");
                String category = task.getString("category");
                int type = Tools.getInt(task, "type");
                String title = task.getString("title");

                long time = Tools.getLong(task, "time");
                // Read with JSONObject.getInt rather than the Tools helper used for the other
                // numbers.
                int late = task.getInt("isLate");

                log("MADE TASK! " + title + " ID: " + id);

                tasks[i] = new Task(id, taskId, role, category, type, title, time, late);

            }
            TaskFragment.refreshDone();
        }
    }

    /**
     * Rebuilds incidents from the "dobs" array and sorts them, then posts RefreshEvent(true).
     */
    public void loadIncidents(JSONObject jsonObj) throws JSONException {
        log("============loadIncidents===========");
        // A reply with no "dobs" key still reaches the success event below, with an empty array.
        if (!jsonObj.has("dobs")) {
            log("no incidents found!");
            incidents = new Incident[0];
        } else {
            JSONArray dobs = jsonObj.getJSONArray("dobs");
            incidents = new Incident[dobs.length()];
            log("There are " + dobs.length() + " Incidents");
            for (int i = 0; i < dobs.length(); i++) {
                JSONObject dob = dobs.getJSONObject(i);
                int id = Tools.getInt(dob, "id");
                int companyId = Tools.getInt(dob, "company_id");
                int userId = Tools.getInt(dob, "user_id");
                int branchId = Tools.getInt(dob, "branch_id");
                String user = (dob.getString("user"));
                int shift = Tools.getInt(dob, "shift");
                int type = Tools.getInt(dob, "dob_incident_type_id");
                String description = dob.getString("description");
                long occuranceTime = Tools.getLong(dob, "occurance_time");
                long createTime = Tools.getLong(dob, "create_time");
                long updateTime = Tools.getLong(dob, "update_time");
                int report = Tools.getInt(dob, "incident_report_id");
                int normal = Tools.getInt(dob, "return_to_normal");
                String additional = dob.getString("additional_information");
                int linked = Tools.getInt(dob, "linked_to_other_report");

                log("____INCIDENT");
                log("id   :" + id);
                log("companyId   :" + companyId);
                log("branchId   :" + branchId);

                incidents[i] = new Incident(id, companyId, userId, branchId, user, shift, type, description, occuranceTime, createTime, updateTime, normal, report, linked, additional);
            }
            //newest first
            Arrays.sort(incidents, new Comparator<Incident>() {
                @Override
                public int compare(Incident lhs, Incident rhs) {
                    log("comparing " + lhs + " to " + rhs);
                    // Sorts in descending order of createTime. Comparing createTime 100 with 200
                    // returns 1, so the incident from 200 comes first; equal times return 0.
                    return lhs.createTime < rhs.createTime ? 1 : (lhs.createTime > rhs.createTime ? -1 : 0);
                }
            });
        }
        EventBus.getDefault().post(new RefreshEvent(true));//the day book refreshes once its data is here
    }

    /**
     * Builds the workflow tree. Each entry of geticons.incidents becomes a workflow with its
     * mappings and branches; each branch holds details, and each detail may hold a question with
     * answers and an information item.
     */
    public void loadWorkflows(JSONObject jsonObj) throws JSONException {
        log("loadWorkflows");
        // A local constant, so the long per-field dumps below never run. Only the summary lines
        // are logged, and then only when Tools.DEBUG is set.
        boolean showFullOutput=false;
        // No has() checks at this level. A reply without "geticons" or "incidents" throws
        // JSONException before workflows is replaced.
        JSONObject jo = jsonObj.getJSONObject("geticons");
        JSONArray incidentsJsonArray = jo.getJSONArray("incidents");
        // workflows is replaced before the loop, so if an entry throws, the array is left with
        // null slots from that point on.
        workflows = new WorkFlow_Incident_Type[incidentsJsonArray.length()];
        for (int i = 0; i < incidentsJsonArray.length(); i++) {
            JSONObject dob = incidentsJsonArray.getJSONObject(i);
            int id = Tools.getInt(dob, "id");

            int companyId = Tools.getInt(dob, "company_id");

            int incident_report_group_id = Tools.getInt(dob, "incident_report_group_id");

            String title = Tools.getString(dob, "title");

            String introduction = Tools.getString(dob, "introduction");

            String brief_description_template = Tools.getString(dob, "brief_description_template");

            int primary_alert = Tools.getInt(dob, "primary_alert");

            String primary_alert_message_type = Tools.getString(dob, "primary_alert_message_type");

            int incident_category_id = Tools.getInt(dob, "incident_category_id");

            String icon = Tools.getString(dob, "icon");

            String sla_notification_period = Tools.getString(dob, "sla_notification_period");

            int enable_return_to_normal = Tools.getInt(dob, "enable_return_to_normal");

            int position = Tools.getInt(dob, "position");

            int status = Tools.getInt(dob, "status");

            String create_time = Tools.getString(dob, "create_time");

            String update_time = Tools.getString(dob, "update_time");

            String list_table_question_id = Tools.getString(dob, "list_table_question_id");

            WorkFlow_Incident_Type wf = new WorkFlow_Incident_Type(id, companyId, incident_report_group_id, title, introduction, brief_description_template, primary_alert, primary_alert_message_type, incident_category_id, icon, sla_notification_period, enable_return_to_normal, position, status, create_time, update_time, list_table_question_id);
            workflows[i] = wf;
            log("=====================" + i + " Incident====================================");
            if(showFullOutput) {
                log("id................................" + id);
                log("companyId........................." + companyId);
                log("incident_report_group_id.........." + incident_report_group_id);
                log("title............................." + title);
                log("introduction......................" + introduction);
                log("brief_description_template........" + brief_description_template);
                log("primary_alert....................." + primary_alert);
                log("primary_alert_message_type........" + primary_alert_message_type);
                log("incident_category_id.............." + incident_category_id);
                log("icon.............................." + icon);
                log("sla_notification_period..........." + sla_notification_period);
                log("enable_return_to_normal..........." + enable_return_to_normal);
                log("position.........................." + position);
                log("status............................" + status);
                log("create_time......................." + create_time);
                log("update_time......................." + update_time);
                log("list_table_question_id............" + list_table_question_id);
            }

            // Every workflow must carry "mapping" and "branches" arrays, and every branch a
            // "details" array; getJSONArray throws if any of them is absent.
            JSONArray mappings = dob.getJSONArray("mapping");
            log("    MAPPINGS (" + mappings.length() + "):");
            for (int j = 0; j < mappings.length(); j++) {
                JSONObject m = mappings.getJSONObject(j);
                int mapping_id = Tools.getInt(m, "id");
                int incident_id = Tools.getInt(m, "incident_id");
                int question_id = Tools.getInt(m, "question_id");
                int answer_id = Tools.getInt(m, "answer_id");
                String related_incident_id = Tools.getString(m, "related_incident_id");
                int flow_branch_id = Tools.getInt(m, "flow_branch_id");
                Mapping mapping = new Mapping(mapping_id, incident_id, question_id, answer_id, related_incident_id, flow_branch_id);
                wf.addMapping(mapping);
                if(showFullOutput) {
                    log("       id....................." + mapping_id);
                    log("       incident_id............" + incident_id);
                    log("       question_id............" + question_id);
                    log("       answer_id.............." + answer_id);
                    log("       related_incident_id...." + related_incident_id);
                    log("       flow_branch_id........." + flow_branch_id);
                }
            }

            JSONArray branchs = dob.getJSONArray("branches");
            log("    BRANCHES (" + branchs.length() + "):");

            for (int j = 0; j < branchs.length(); j++) {
                JSONObject branchJson = branchs.getJSONObject(j);
                int branch_id = Tools.getInt(branchJson, "id");
                int branch_incident_id = Tools.getInt(branchJson, "incident_id");
                String branch_title = Tools.getString(branchJson, "title");
                String branch_is_start = Tools.getString(branchJson, "is_start");
                String branch_is_end = Tools.getString(branchJson, "is_end");
                String branch_loop = Tools.getString(branchJson, "loop");
                String branch_auto_send = Tools.getString(branchJson, "auto_send");
                String branch_position = Tools.getString(branchJson, "position");
                String branch_create_time = Tools.getString(branchJson, "create_time");
                String branch_update_time = Tools.getString(branchJson, "update_time");
                Branch branch = new Branch(branch_id, branch_incident_id, branch_title, branch_is_start, branch_is_end, branch_loop, branch_auto_send, branch_position, branch_create_time, branch_update_time);
                wf.addBranch(branch);

                if(showFullOutput) {
                    log("    id..............." + branch_id);
                    log("    incident_id......" + branch_incident_id);
                    log("    title............" + branch_title);
                    log("    is_start........." + branch_is_start);
                    log("    is_end..........." + branch_is_end);
                    log("    loop............." + branch_loop);
                    log("    auto_send........" + branch_auto_send);
                    log("    position........." + branch_position);
                    log("    create_time......" + branch_create_time);
                    log("    update_time......" + branch_update_time);
                }

                JSONArray details = branchJson.getJSONArray("details");
                log("        DETAILS (" + details.length() + "):");
                for (int k = 0; k < details.length(); k++) {
                    JSONObject d = details.getJSONObject(k);
                    String detail_id = Tools.getString(d, "id");
                    String detail_flow_branch_id = Tools.getString(d, "flow_branch_id");
                    String detail_question_id = Tools.getString(d, "question_id");
                    String detail_information_id = Tools.getString(d, "information_id");
                    String detail_position = Tools.getString(d, "position");
                    // Detail times are read as longs, while the other levels in this tree keep
                    // their times as strings.
                    long detail_create_time = Tools.getLong(d, "create_time");
                    long detail_update_time = Tools.getLong(d, "update_time");
                    Detail detail = new Detail(detail_id, detail_flow_branch_id, detail_question_id, detail_information_id, detail_position, detail_create_time, detail_update_time);

                    branch.addDetail(detail);

                    if(showFullOutput) {
                        log("        id:" + detail_id);
                        log("        flow_branch_id:" + detail_flow_branch_id);
                        log("        question_id:" + detail_question_id);
                        log("        information_id:" + detail_information_id);
                        log("        position:" + detail_position);
                        log("        create_time:" + detail_create_time);
                        log("        update_time:" + detail_update_time);
                    }

                    // "question" and "information" are checked separately, so one detail can carry
                    // either, both or neither.
                    if (d.has("question")) {//question
                        JSONObject joQuestion = d.getJSONObject("question");
                        String question_id = Tools.getString(joQuestion, "id");
                        String question_incident_report_group_id = Tools.getString(joQuestion, "incident_report_group_id");
                        String question_title = Tools.getString(joQuestion, "title");
                        String question_hint = Tools.getString(joQuestion, "hint");
                        String question_decision_question = Tools.getString(joQuestion, "decision_question");
                        String question_required = Tools.getString(joQuestion, "required");
                        String question_question_type = Tools.getString(joQuestion, "question_type");
                        String question_hide_from_report_summary = Tools.getString(joQuestion, "hide_from_report_summary");
                        String question_calculation_type = Tools.getString(joQuestion, "calculation_type");
                        String question_calculation_formula = Tools.getString(joQuestion, "calculation_formula");
                        String question_status = Tools.getString(joQuestion, "status");
                        String question_create_time = Tools.getString(joQuestion, "create_time");
                        String question_update_time = Tools.getString(joQuestion, "update_time");
                        Question question = new Question(question_id, question_incident_report_group_id, question_title, question_hint, question_decision_question, question_required, question_question_type, question_hide_from_report_summary, question_calculation_type, question_calculation_formula, question_status, question_create_time, question_update_time);

                        detail.addQuestion(question);

                        if(showFullOutput) {
                            log("        id..................................:" + question_id);
                            log("        question_incident_report_group_id...:" + question_incident_report_group_id);
                            log("        question_title......................:" + question_title);
                            log("        question_hint.......................:" + question_hint);
                            log("        question_decision_question..........:" + question_decision_question);
                            log("        question_required...................:" + question_required);
                            log("        question_question_type..............:" + question_question_type);
                            log("        question_hide_from_report_summary...:" + question_hide_from_report_summary);
                            log("        question_calculation_type...........:" + question_calculation_type);
                            log("        question_calculation_formula........:" + question_calculation_formula);
                            log("        question_status.....................:" + question_status);
                            log("        question_create_time................:" + question_create_time);
                            log("        question_update_time................:" + question_update_time);
                        }
                        // A question without "answers" is kept, with no answers added.
                        if (joQuestion.has("answers")) {
                            JSONArray answers = joQuestion.getJSONArray("answers");
                            for (int n = 0; n < answers.length(); n++) {
                                JSONObject a = answers.getJSONObject(n);
                                // ANSWER
                                String answer_id = Tools.getString(a, "id");
                                String answer_question_id = Tools.getString(a, "question_id");
                                String answer_answer = Tools.getString(a, "answer");
                                String answer_hint = Tools.getString(a, "hint");
                                String answer_icon = Tools.getString(a, "icon");
                                String answer_user_id = Tools.getString(a, "user_id");
                                String answer_position = Tools.getString(a, "position");
                                String answer_status = Tools.getString(a, "status");
                                String answer_create_time = Tools.getString(a, "create_time");
                                String answer_update_time = Tools.getString(a, "update_time");
                                Answer answer = new Answer(answer_id, answer_question_id, answer_answer, answer_hint, answer_icon, answer_user_id, answer_position, answer_status, answer_create_time, answer_update_time);

                                question.addAnswer(answer);

                                if(showFullOutput) {
                                    log("             id............:" + answer_id);
                                    log("             question_id...:" + answer_question_id);
                                    log("             answer........:" + answer_answer);
                                    log("             hint..........:" + answer_hint);
                                    log("             icon..........:" + answer_icon);
                                    log("             user_id.......:" + answer_user_id);
                                    log("             position......:" + answer_position);
                                    log("             status........:" + answer_status);
                                    log("             create_time...:" + answer_create_time);
                                    log("             update_time...:" + answer_update_time);
                                }
                            }
                        }
                    }
                    if (d.has("information")) {//information
                        JSONObject joInformation = d.getJSONObject("information");
                        String information_id = Tools.getString(joInformation, "id");
                        String information_incident_report_group_id = Tools.getString(joInformation, "incident_report_group_id");
                        String information_type = Tools.getString(joInformation, "type");
                        String information_title = Tools.getString(joInformation, "title");
                        String information_body = Tools.getString(joInformation, "body");
                        String information_sop_id = Tools.getString(joInformation, "sop_id");
                        String information_create_time = Tools.getString(joInformation, "create_time");
                        String information_update_time = Tools.getString(joInformation, "update_time");
                        Information information = new Information(information_id, information_incident_report_group_id, information_type, information_title, information_body, information_sop_id, information_create_time, information_update_time);

                        detail.addInformation(information);
                        // Logged for every information item, not just when showFullOutput is set.
                        log("           -> DETAIL (" + k + ") INFORMATION [" + information_type + "] -> " + information_title);
                        if(showFullOutput) {
                            log("        id........................:" + information_id);
                            log("        incident_report_group_id..:" + information_incident_report_group_id);
                            log("        type......................:" + information_type);
                            log("        title.....................:" + information_title);
                            log("        body......................:" + information_body);
                            log("        sop_id....................:" + information_sop_id);
                            log("        create_time...............:" + information_create_time);
                            log("        update_time...............:" + information_update_time);
                        }
                    }
                }
            }
        }
        log("GET WORKFLOWS DONE. summary->");
        for (int i = 0; i < workflows.length; i++) {
            WorkFlow_Incident_Type workflow = workflows[i];
            log("WORKFLOW " + i + " -> " + workflow.title);
        }
        // The list activity is refreshed only when its static reference is set; otherwise the new
        // workflows are picked up whenever it next populates.
        if (ViewWorkFlow_IncidentTypes_ListActivity.me != null) {
            ViewWorkFlow_IncidentTypes_ListActivity.me.populateList();
        }
    }

    /**
     * Fills sops from "docs". Each file path is dir + "/" + title + ".pdf", the same naming
     * downloadDocs uses; for example dir "/d" and title "Fire" give "/d/Fire.pdf".
     */
    public void loadSOPs(String dir, JSONObject jsonObj) throws JSONException {
        log("============loadSOPs===========");
        if (!jsonObj.has("docs")) {
            log("no docs found!");
            sops = new SOP[0];
        } else {
            JSONArray docs = jsonObj.getJSONArray("docs");
            sops = new SOP[docs.length()];
            for (int i = 0; i < docs.length(); i++) {
                String title = docs.getJSONObject(i).getString("title");
                int id = Tools.getInt(docs.getJSONObject(i), "id");
                sops[i] = new SOP(title, 0, id, dir + "/" + title + ".pdf");
            }
        }
    }

    /**
     * Marks a task done by id. completed_time is the current epoch time in whole seconds, so
     * 12345678 ms becomes 12345. The comment is escaped with JSONObject.quote, while id is placed
     * between quotes unescaped. Failures are only logged.
     */
    public void taskDoneWithId(String id, String comment) throws IOException, JSONException, MerlinError {
        log("--taskDoneWithId--");
        try {
            Tools t = new Tools();
            String jsonReq = "{req:\"updatetask\", updatetask:{id:\"" + id + "\", task_id:\"\", completed_time: " + System.currentTimeMillis() / 1000 + ", comment:" + JSONObject.quote(comment) + "}}";
            log("JSON is as follows:");
            log("\n" + jsonReq + "\n");
            boolean needProgressBar = false;
            t.doNetworkCall(Tools.NETWORK_CALL_UPDATE_TASK, App.getServer() + "/api/request/token/" + tokenCache, context, jsonReq, needProgressBar);

        } catch (Exception e) {
            log("Exception doing NETWORK_CALL_UPDATE_TASK in!! " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * The same request as taskDoneWithId, except that completed_time is sent as 0 instead of the
     * current time.
     */
    public void taskCommentWithId(String id, String comment) throws IOException, JSONException, MerlinError {
        log("taskCommentWithId " + id);
        try {
            Tools t = new Tools();
            String jsonReq = "{req:\"updatetask\", updatetask:{id:\"" + id + "\", task_id:\"\", completed_time: " + 0 + ", comment:" + JSONObject.quote(comment) + "}}";
            log("JSON is as follows:");
            log("\n" + jsonReq + "\n");
            boolean needProgressBar = false;
            t.doNetworkCall(Tools.NETWORK_CALL_UPDATE_TASK, App.getServer() + "/api/request/token/" + tokenCache, context, jsonReq, needProgressBar);

        } catch (Exception e) {
            log("Exception doing NETWORK_CALL_UPDATE_TASK in!! " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Identifies the task by taskId and leaves id and comment as empty strings; completed_time is
     * the current time in seconds.
     */
    public void taskDoneWithTaskId(Task task) throws IOException, JSONException, MerlinError {
        log("taskDoneWithTaskId " + task.taskId);
        try{
            Tools t = new Tools();
            String jsonReq = "{req:\"updatetask\", updatetask:{id:\"\", task_id:\"" + task.taskId + "\", completed_time: " + System.currentTimeMillis() / 1000 + ", comment:\"\"}}";
            log("JSON is as follows:");
            log("\n" + jsonReq + "\n");
            boolean needProgressBar = false;
            t.doNetworkCall(Tools.NETWORK_CALL_UPDATE_TASK, App.getServer() + "/api/request/token/" + tokenCache, context, jsonReq, needProgressBar);

            } catch (Exception e) {
            log("Exception doing NETWORK_CALL_UPDATE_TASK in!! " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sends the incident synchronously. Text fields are quoted and numeric fields are added raw. A
     * status other than 200 throws with the server's message, and getString("message") throws
     * first if that key is absent.
     */
    public void addIncident(Incident incident) throws IOException, JSONException, MerlinError {
        String s = "{req:\"createdob\", createdob:{branch_id:" + incident.branchId + ", user:" + JSONObject.quote(incident.user) + ", shift:" + incident.shift + ", dob_incident_type_id:" + incident.type + ", description:" + JSONObject.quote(incident.description) + ", additional_information: " + JSONObject.quote(incident.additional) + ", occurance_time:" + incident.occuranceTime + "}}";
        JSONObject jsonObj = merlin.send(s, getMerlinRequestURLwithToken());
        int status = jsonObj.getInt("status");
        String message = jsonObj.getString("message");
        if (status != 200) {
            throw new MerlinError(message, status);
        }
        //incident passes basic validation, does it have validation errors below?
        String error = null;
        try {
            // Takes the first description validation error, if there is one. If any key along the
            // path is missing, the catch swallows it and error stays null, which counts as
            // success.
            error = (String) jsonObj.getJSONObject("createdob").getJSONObject("validationErrors").getJSONArray("description").get(0);
        } catch (Exception e) {
        }
        if (error != null) {
            throw new MerlinError(error, status);
        }
    }

    /**
     * Each upload gets a random UUID name ending in ".jpg". The base64 text is wrapped in a JPEG
     * data URI and sent under dob_id, and the reply is checked the same way as in addIncident.
     */
    public void uploadFile(int incident, String base64) throws IOException, JSONException, MerlinError {
        String filename = UUID.randomUUID().toString() + ".jpg";
        String s = "{req: \"uploadfile\", uploadfile:{\"filename\":\"" + filename + "\", base64string:\"data:image/jpeg;base64," + base64 + "\", dob_id:" + incident + "}}\n";
        JSONObject jsonObj = merlin.send(s, getMerlinRequestURLwithToken());
        int status = jsonObj.getInt("status");
        String message = jsonObj.getString("message");
        if (status != 200) {
            throw new MerlinError(message, status);
        }
        //file upload passes basic validation, does it have validation errors below?
        String error = null;
        try {
            error = (String) jsonObj.getJSONObject("uploadfile").getJSONObject("validationErrors").getJSONArray("description").get(0);
        } catch (Exception e) {
        }
        if (error != null) {
            throw new MerlinError(error, status);
        }
    }

    /**
     * Works like loadBranches but returns the parsed reply. On a 401 it logs in again and returns
     * whatever the recursive call returns, so the caller gets the first reply that is not a 401,
     * or a LoginError.
     */
    private JSONObject downloadJSON(String req) throws LoginError, IOException, JSONException {
        log("downloadJSON() --DOING EARLY NETWORKING-- req:");
        log("" + req);
        JSONObject jsonObj;
        try {
            log("a");
            jsonObj = merlin.send(req, getMerlinRequestURLwithToken());
        } catch (JSONException e) {
            Log.e(TAG, "no JSON in the server response");
            throw e;
        }
        if (jsonObj == null) {
            throw new JSONException("unknown JSON error");
        }
        // Logs the whole reply, which may be long.
        log("Json object coming back is -> " + jsonObj.toString());
        if (jsonObj.has("status") && jsonObj.getInt("status") == 401) {
            if (retriesRemaining < 1) {
                throw new LoginError("You aren't logged in", 401);
            }
            retriesRemaining--;
            log("not logged in, attempting re-login");
            doLogon();
            jsonObj = downloadJSON(req);
        } else {
            retriesRemaining = 3;
        }
        return jsonObj;
    }

    /**
     * Returns true only when the doc list differs from the copy in the current directory and the
     * downloads ran. Identical lists return false without downloading anything.
     */
    public boolean downloadDocs(JSONObject json) throws JSONException, IOException {
        boolean downloaded = false;
        // Used only in the log line below.
        Date date = new Date(0);
        String dir = merlin.getUpdateDir();
        log("DownloadDocs to " + dir + " for date " + date);
        if (!json.has("docs")) {
            log("no docs to download!");
        } else {//ie: if docs exist do something
            File file = new File(dir + "/docs.json");
            File ofile = new File(merlin.getCurrentDir() + "/docs.json");
            // Always overwrites the update directory's docs.json first, then compares it with the
            // current directory's docs.json. commons-io contentEquals treats a missing current
            // file as different.
            FileUtils.writeStringToFile(file, json.getJSONArray("docs").toString(), "UTF-8");
            if (FileUtils.contentEquals(file, ofile)) {
                log("file " + file + " matches " + ofile);
            } else {
                log("file " + file + " does NOT match " + ofile);

                // Set with a synchronous commit, before any PDF is fetched.
                prefs.edit().putBoolean("update_downloaded", true).commit();

                JSONArray docs = json.getJSONArray("docs");
                for (int i = 0; i < docs.length(); i++) {
                    String path = docs.getJSONObject(i).getString("path");
                    String title = docs.getJSONObject(i).getString("title");
                    String url = getServer() + path;
                    log(url);
                    String target = dir + "/" + title + ".pdf";
                    // A doc is skipped when its target resolves outside dir. For example, dir "/u"
                    // with title "../x" gives "/u/../x.pdf", which is canonically "/x.pdf", so it
                    // is skipped. The return value is still true.
                    if (!isInsideDir(dir, target)) {
                        log("skipping doc with invalid title " + title);
                        continue;
                    }
                    merlin.download(target, url);
                    log(title);
                    log(url);
                }
                downloaded = true;
            }
        }
        return downloaded;
    }

    /**
     * Schedules a repeating RTC_WAKEUP broadcast to UpdateServiceBroadcastReceiver, firing now and
     * then every refreshSeconds * 1000 ms. Request code 0 and flags 0 give the same PendingIntent
     * on every call, so a later call replaces the earlier alarm.
     */
    public void setAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, UpdateServiceBroadcastReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), App.refreshSeconds * 1000, pi);
        log("alarm set");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public void doGetConfig() {

    }

    /**
     * Adds a note to the incident with dob_id id through Tools with NETWORK_CALL_CREATE_NOTE. The
     * note is quoted and the id goes in raw; failures are only logged.
     */
    public void addComment(int id, String note) throws IOException, JSONException, MerlinError {
        log("addComment");

        try{
            Tools t = new Tools();
            String jsonReq = "{req:\"createnote\", createnote:{dob_id:" + id + ", note:" + JSONObject.quote(note) + "}}";
            log("JSON is as follows:");
            log("\n" + jsonReq + "\n");
            boolean needProgressBar = false;
            t.doNetworkCall(Tools.NETWORK_CALL_CREATE_NOTE, App.getServer() + "/api/request/token/" + tokenCache, context, jsonReq, needProgressBar);

        } catch (Exception e) {
            log("Exception doing NETWORK_CALL_CREATE_NOTE in!! " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Removes the stored credentials with two separate commits, clears the token, empties tasks
     * and incidents, then posts RefreshEvent(true) so listeners redraw with nothing. Types,
     * branches, workflows, SOPs and networkState are left unchanged.
     */
    public static void doLogout() {
        prefs.edit().remove("password").commit();
        prefs.edit().remove("username").commit();
        App.tokenCache = null;
        tasks = new Task[0];
        incidents = new Incident[0];
        EventBus.getDefault().post(new RefreshEvent(true));
    }

    /**
     * Does nothing unless Tools.DEBUG is set, so the many log calls in this class have no effect
     * in non-debug runs.
     */
    private static void log(String s) {
        if (Tools.DEBUG) Log.d("App", "App#######" + s);
    }

    /**
     * Both paths are made canonical, which resolves ".." and symbolic links. The base gets a
     * trailing separator so that "/u" does not match a sibling such as "/u2/x.pdf".
     */
    private static boolean isInsideDir(String dir, String path) throws IOException {
        String base = new File(dir).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return new File(path).getCanonicalPath().startsWith(base);
    }

    /**
     * Logs in chunks of 2000 characters by recursing on the remainder; a 4500-character string is
     * logged as 2000, 2000 and 500.
     */
    public void longInfo(String str) {

        if (str.length() > 2000) {
            log(str.substring(0, 2000));
            longInfo(str.substring(2000));
        } else
            log(str);
    }


}
