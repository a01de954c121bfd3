/*
 * Starts a workflow incident report. The incident id, company id and list index arrive from the
 * launching intent. The location field suggests branch names taken from App.branches. A button
 * opens Tools' date dialog for the incident time. Create Report resolves the typed location to a
 * branch id, builds a createreport JSON request and sends it through Tools.doNetworkCall, with
 * this activity registered to be called back. proceedToWorkFlowScreens then opens
 * ViewWorkFlowIncidentDetails with the new report id. The names array is static, so every instance
 * shares it and each setup rebuilds it.
 */
package uk.co.alnomex.merlin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import uk.co.alnomex.merlin.Common.Tools;
import uk.co.alnomex.merlin.dataobjs.workflows.Branch;
import uk.co.alnomex.merlin.dataobjs.workflows.StringWithId;
import uk.co.alnomex.merlin.dataobjs.workflows.WorkFlow_Incident_Type;

public class CreateWorkFlowIncidentReport extends AppCompatActivity {

    private final static String TAG = "CreateWorkFlowIncidentReport";
    private final static String HASHES = "###### ";

    /**
     * Static, so these lists are shared by every instance of this activity. names is replaced each
     * time setUpSearchFunctionality runs with workflows loaded.
     */
    private static ArrayList<String> arr_sort = new ArrayList<>();
    private static String[] names = new String[0];
    ArrayAdapter<String> adapterForAutoComplete;
    Context context;
    Activity activity;

    int incidentid;
    int companyid;
    int branchid;
    AutoCompleteTextView etLocation;
    /**
     * Not used on this screen; it is passed unchanged to the details screen in
     * proceedToWorkFlowScreens.
     */
    int incident_index_we_want;
    /**
     * Set only when proceedToWorkFlowScreens is called.
     */
    String idOfNewReport;


    static {
        __("####### SORTING WITH Arrays.Sort");
        Arrays.sort(names);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_work_flow_incident_report);
        __("==========onCreate===================");

        activity = this;
        context = this;

        // Each id defaults to 0 when the launching intent did not supply it.
        incidentid = getIntent().getIntExtra("incidentid", 0);
        __("*Received info from intent* incidentid is.............: " + incidentid);

        companyid = getIntent().getIntExtra("companyid", 0);
        __("*Received info from intent* companyid is..............: " + companyid);

        incident_index_we_want = getIntent().getIntExtra("incident_index_we_want",0);


        getSupportActionBar().setTitle("Create Report");

        etLocation = (AutoCompleteTextView) this.findViewById(R.id.etLocation);

        setUpSearchFunctionality(etLocation);

        // When the suggestion list closes, branchid is resolved from the field's current text, and
        // the keyboard is hidden. The result is -1 if the text is not exactly a branch name.
        etLocation.setOnDismissListener(new AutoCompleteTextView.OnDismissListener() {
            @Override
            public void onDismiss() {
                __("DISMISSED the auto complete widget.");

                //find out which branchid this was

                branchid = getBranchIDFromName("" + etLocation.getText());
                __("branchid becomes " + branchid);

                Tools.hideKeyboard(context,findViewById(android.R.id.content)) ;

            }
        });


        final Button btSetTime = (Button) this.findViewById(R.id.btSetTime);
        final Button btCreateReport = (Button) this.findViewById(R.id.btCreateReport);

        btSetTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                __("btSetDate clicked.");
                // The dialog gets both buttons and this activity. createReport later takes the
                // incident time from the static Tools.dateJustPicked.
                Tools.popupDateDialog(btSetTime, btCreateReport, activity, true);
            }
        });

        btCreateReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                __("btCreateReport hit!");

                __("CALLING CREATE REPORT");
                createReport();

            }
        });


    }

    /**
     * Scans App.branches in order and returns the id of the first entry whose text equals n
     * exactly and case-sensitively. For a branch "North", the text "north" gives -1. Duplicate
     * names resolve to the first one. The long id is narrowed to int.
     */
    private int getBranchIDFromName(String n) {


        for(int i=0;i<App.branches.size();i++)
        {
            StringWithId s = App.branches.get(i);
            if(s.string.equals(n))
            {
                __( "getBranchIDFromName() GOT BRANCH " + n + " THE ID IS -> " + s.id);
                return (int)s.id;
            }
        }




        __( "WARNING getBranchIDFromName COULD NOT FIND THE ID YOU WANTED FOR ->" + n);
        return -1;
    }

    private void createReport() {

        __( "createReport");


        // Without downloaded workflows the report is not built; the user is asked to retry.
        if(App.workflows==null)
        {
            toast("Workflows not downloaded plese try again in a moment");
            return;
        }

        // A fresh Tools is created for each request, and this activity is registered with it
        // before the network call so the result can reach this screen.
        final Tools t = new Tools();

        t.SetActivityToCallWhenNetworkingIsDone(activity);


        WorkFlow_Incident_Type[] m = App.workflows;

        // This loop only logs each workflow and its branches; nothing from it goes into the
        // request.
        for(int k=0;k<m.length;k++)
        {
            WorkFlow_Incident_Type w = m[k];
            __("____WORKFLOW " + w.title + " companyId " + w.companyId );


            Enumeration e = w.branches.elements();


            while (e.hasMoreElements()) {

                Branch b = (Branch)e.nextElement();
                __("_______BRANCH " + b.branch_title + " branch_id " + b.branch_id );
            }



        }




        __("About to generate JSON, here is what we need:");


        // The location is read as it stands, as the suggestion list may never have been closed.
        branchid = getBranchIDFromName("" + etLocation.getText());
        // A -1 means the text matched no branch name, so nothing is sent.
        if (branchid == -1) {
            toast("Please choose a location from the list");
            return;
        }

        __("companyid  : " + companyid);
        __("branchid   : " + branchid);
        __("incidentid : " + incidentid);



        String incident_time = Tools.getDateString(Tools.dateJustPicked);



        // The JSON is built by concatenation. The ids go in as bare numbers and the time as a
        // quoted string, so company 3, branch 7 and incident 12 give "company_id":3, "branch_id":7
        // and "incident_id":12.
        String json = "{\n" +
                "   \"req\":\"createreport\",\n" +
                "   \"createreport\":{\n" +
                "      \"IncidentReport\":{\n" +
                "         \"company_id\":"+companyid+",\n" +
                "         \"branch_id\":"+ branchid +",\n" +
                "         \"incident_id\":"+incidentid + ",\n" +
                "         \"incident_time\":\""+ incident_time +"\"\n" +
                "      }\n" +
                "   }\n" +
                "}";


        __("json made, it is:_______________\n\n"+json+"\n\n");

        __( "-------------SUBMITTING TO THE API---------");

        try
        {
            // The token is appended to the request path. Exceptions here are only logged; the user
            // sees no message.
            t.doNetworkCall(Tools.NETWORK_CALL_CREATE_REPORT, App.getServer() + "/api/request/token/" + App.tokenCache, context, json,true);
        }
        catch (Exception e)
        {
            __( "ERROR submitting this request to the server! " + e.getMessage());
            e.printStackTrace();
        }


    }

    /**
     * Public so it can be called from outside this class with the new report's id. The id goes
     * into the intent under both "idOfNewReport" and "incident_id", with CREATE_INCIDENT as the
     * screen type.
     */
    public void proceedToWorkFlowScreens(String idOfNewReport_) {

        __( "proceedToWorkFlowScreens");

        idOfNewReport = idOfNewReport_;


        Intent intent=new Intent().setClass(context, ViewWorkFlowIncidentDetails.class);
        intent.putExtra("type_for_view_flow_incidents_screen",MainActivity.CREATE_INCIDENT);
        intent.putExtra("incident_index_we_want",incident_index_we_want);
        intent.putExtra("idOfNewReport",idOfNewReport);
        intent.putExtra("incident_id",idOfNewReport);


        context.startActivity(intent);


    }

    /**
     * Shows a short toast through the application context. When context is null it only logs and
     * shows nothing.
     */
    private void toast(String s) {
        __("----------------toasting -> " + s);
        if (context == null) {
            __("context is null!");
        } else
            Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
    }

    public void fillUI() {
        //Currently not doing...

    }


    /**
     * Fills names from App.branches and re-runs doSearch on every text change. It returns before
     * doing anything when workflows are not loaded, leaving names as earlier left it.
     */
    private void setUpSearchFunctionality(EditText ed) {

        __("setUpSearchFunctionality");

        if(App.workflows == null)
        {
            __("WARNING! App.workflows is null, do not set up search functionality for now. bail out");
            return;
        }


        if(ed==null) {
            __("WARNING, TEXTFIELD PASSED IN WAS NULL FIX ME.!");
        }
       // The array is sized to App.branches, so names[i] lines up with branch i.
       names = new String[App.branches.size()];


        for(int i=0;i<App.branches.size();i++)
        {

            StringWithId s = App.branches.get(i);
            __("===> BRANCHID: "+ s.id + " LOCATION: " + s.string);

            boolean includeme = true;

            if(includeme) {
                names[i] = s.string;
            }
        }

        ed.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                __("____________________________onTextChanged [" + s + "]");

                //has user pressed enter?
                if (checkForNewLine(s, start, count)) {
                    __("CLOSE KEYBOARD");
                }
                if (ed == null)
                    __("WARNING!! ed is null!");

                doSearch(ed, "onTextChanged");

            }
        });


        // Runs one search at setup. With an empty field, doSearch returns at once.
        doSearch(ed, "zzz");
    }

    /**
     * Looks only at the characters inserted by this change, indexes start to start+count-1. Typing
     * one character at position 4 checks index 4 alone.
     */
    private boolean checkForNewLine(CharSequence s, int start, int count) {
        for (int i = start; i < start + count; i++) {
            if (s.charAt(i) == '\n') {
                __("NEWLINE FOUND.");
                return true;
            }
        }
        return false;
    }

    /**
     * An empty field returns early. Otherwise the case-insensitive substring matches go into
     * arr_sort, skipping null names and names shorter than the typed text, so "st" matches "North
     * Street". A new adapter over the full names array is then set on etLocation.
     */
    private void doSearch(EditText et, String calledBy) {

        //do the logic for searching
        int textlength = et.getText().length();

        if (textlength == 0) {
            __("Cannot search for empty string, bailing out.");
            return;
        }

        arr_sort.clear();

        __("names length:" + names.length);

        for (int i = 0; i < names.length; i++) {
            if (names[i] == null) {
                //skip this name
            } else {
                if (textlength <= names[i].length()) {

                    if (names[i].toLowerCase().contains(et.getText().toString().toLowerCase())) {

                        arr_sort.add(names[i]);
                    }
                }
            }
        }

        __("Updating with new adapterForAutoComplete");
        adapterForAutoComplete = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, names);
        etLocation.setAdapter(adapterForAutoComplete);


    }


    /**
     * Writes a debug line under the "MyApp" tag only when Tools.DEBUG is on.
     */
    static void __(String s) {
        if(Tools.DEBUG) {
            Log.d("MyApp", TAG+HASHES+s);
        }
    }
}
