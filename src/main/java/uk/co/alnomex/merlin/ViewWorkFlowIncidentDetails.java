package uk.co.alnomex.merlin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uk.co.ralletor.merlinlib.MerlinError;
import uk.co.alnomex.merlin.Common.Tools;
import uk.co.alnomex.merlin.dataobjs.workflows.Answer;
import uk.co.alnomex.merlin.dataobjs.workflows.Branch;
import uk.co.alnomex.merlin.dataobjs.workflows.Detail;
import uk.co.alnomex.merlin.dataobjs.workflows.EditTextHolder;
import uk.co.alnomex.merlin.dataobjs.workflows.IncidentData;
import uk.co.alnomex.merlin.dataobjs.workflows.IncidentData_Detail;
import uk.co.alnomex.merlin.dataobjs.workflows.Information;
import uk.co.alnomex.merlin.dataobjs.workflows.LostRecoveredDetailHolder;
import uk.co.alnomex.merlin.dataobjs.workflows.Mapping;
import uk.co.alnomex.merlin.dataobjs.workflows.Question;
import uk.co.alnomex.merlin.dataobjs.workflows.WorkFlow_Incident_Type;

/**
 * An ActionBarActivity whose content is rebuilt into linAddTome on every onResume. Most fields
 * belong to one page, but the static ones are shared by every open instance, so a page resumed
 * after Back sees the values that later pages left behind.
 */
public class ViewWorkFlowIncidentDetails extends ActionBarActivity {
    /**
     * Request codes for startActivityForResult in addPhoto; onActivityResult tells the camera and
     * gallery results apart by them.
     */
    public static final int IMAGE_SELECT_CAMERA_mainPhoto = 1;
    public static final int IMAGE_SELECT_GALLERY_mainPhoto = 2;


    private static final int MENU_ADD = 4;
    public static final boolean SET_DEFAULT_ANSWER_AS_TOP_IN_LISTS_ETC = false;
    /**
     * One-based number of the page on screen. It is static so that the next instance, and the one
     * resumed after Back, see the same value. onCreate takes it from the intent, moveOn raises it
     * by one and goBack lowers it by one. findAnswerToPopulateWith compares it as text with each
     * saved detail's page number, so it must match the page shown.
     */
    public static int networkPageIndex = 1;
    /**
     * Title of the branch that moveOn last left for the next page. moveOn treats the report as
     * complete when the current branch has this same title and justWentBack is false; finishMe and
     * the completion paths reset it to an empty string.
     */
    static String lastBranchWeWentTo = "";
    /**
     * Running list of LostRecoveredDetailHolder entries for the "Value stolen" and "Value
     * recovered" questions. It is added to on each Next and summed by
     * doLogicForStolenRecovered_TOTAL, and onCreate sets it to null when a page 1 is opened.
     */
    static Vector formulaQuestionsForTotal;
    /**
     * Set by createJSONAndDoSavePageOnAPI when a viewed report is saved with changes. On the last
     * page, moveOn reads it to choose between the send prompt and the main menu; the send button
     * and the completion path clear it.
     */
    static boolean reportIsBeingViewedButHasChangedAtSomePointDuringViewing;
    /**
     * Raised together with hasAnythingBeenChanged by every change check, but static and not reset
     * when a page is built. goBack reads it to decide between fetching fresh data and simply
     * finishing, and clears it after starting the fetch.
     */
    static boolean hasAnythingBeenChanged_ON_PREVIOUS_SCREEN;
    /**
     * Set by goBack, and right after moveOn opens the next page. While it is true, moveOn skips
     * its same-branch completion check.
     */
    static boolean justWentBack;
    /**
     * Set by the send button of showDialogConfirmSendReport before the request goes out. On a last
     * page while creating, moveOn uses it to go home rather than ask to send again.
     */
    public static boolean reportHasJustBeenSent;
    boolean IGNORE_MY_OWN_TRIGGER;
    /**
     * Workflow taken from App.workflows at incident_index_we_want when the page is built;
     * getMappingBranch and getBranch search its mappings and branches.
     */
    WorkFlow_Incident_Type wf;
    /**
     * EditTextHolder entries for the text widgets built on this page, leaving out date fields that
     * use a picker. It is replaced on each onResume because the widgets are made again. The Next
     * handler walks it to force each field's focus listener to store its text.
     */
    Vector myEditTexts;
    /**
     * True when reviewing a saved report, false when creating one. It decides whether Next asks
     * before saving, whether a textFieldConfirm prompt needs a change first, and whether required
     * answers are checked at save time.
     */
    boolean viewingIncident = true;
    /**
     * Saved answer for the question being built, set before each question's widget so the add
     * methods can prefill from it. Listeners and textFieldOnFocusChanged overwrite it with later
     * lookups, so outside the build it holds whatever the last lookup left, possibly null.
     */
    AnswerForPopulation currentAnswerObject;
    /**
     * Number of answers already handed out for questions that have more than one saved detail with
     * the same id, page and title. It is reset to 0 at the start of each build, and
     * findAnswerToPopulateWith uses it to pick the next of those details.
     */
    int index_for_identical_answers;
    /**
     * Decision question of the branch shown, the last one found if there are several; its chosen
     * answer picks the next branch in moveOn. It stays null on a page without one, which
     * addButtonsAtBottom and moveOn treat as the final page.
     */
    Question currentDecisionQuestion;
    /**
     * Branch whose title matched branch_title_we_want_to_start_on in the last build; Next and the
     * save walk its details. currentDetail is left at the last detail of that branch.
     */
    Branch currentBranch;
    Detail currentDetail;
    Button btPrevious;

    Button btNext;
    /**
     * Screen mode from the intent, or -1 when absent. setViewingIncidentFlagIfRelevant maps it
     * onto viewingIncident, and moveOn passes it on unchanged.
     */
    int type_for_view_flow_incidents_screen;
    /**
     * Index into App.workflows of the workflow shown. It is passed to every following page and to
     * the data refresh on Back.
     */
    int incident_index_we_want;
    /**
     * Id of the saved report. It is matched as text against the ids in Tools.incidentDatas, and
     * sent in the lock and photo requests, and in savepage when idOfNewReport is empty.
     */
    String incident_id;
    String branch_title_we_want_to_start_on;
    /**
     * Sums set by doLogicForStolenRecovered_TOTAL and written into the "Total Stolen" and "Total
     * Recovered" fields when those fields gain focus.
     */
    int totalSTOLEN = 0;
    int totalRECOVERED = 0;
    /**
     * Counts lock toggles on this screen modulo 2: 0 sends "lock" and 1 sends "unlock". It starts
     * at 0 for each new instance.
     */
    int timesLocked = 0;
    /**
     * Report id sent with savepage and sendreport. When it is null or empty, savepage uses
     * incident_id; when it is null, the send button copies incident_id into it.
     */
    String idOfNewReport;
    /**
     * Whether anything on this page differs from the saved report. It is set false after each
     * build, raised by the widget listeners, and read by Next when viewing to decide whether to
     * offer a save.
     */
    boolean hasAnythingBeenChanged;
    LinearLayout linAddTome;
    Context context;
    Activity activity;
    /**
     * Image button from the final page's upload row, kept hidden; onActivityResult passes it to
     * Tools.makeSmallerImage. It is only assigned when a final page is built.
     */
    ImageButton ibPic;
    String photoPath;
    /**
     * Entries already counted by the current run of doLogicForStolenRecovered_TOTAL, used to skip
     * repeats.
     */
    Vector onesWeHaveProcessed;
    /**
     * File the camera is asked to write into. It is kept in the saved instance state so the result
     * can still be read if the activity is recreated while the camera is open.
     */
    Uri photoFile;

    /**
     * Reads the intent only; the widgets are built later, in onResume. A missing branch title is
     * taken from the workflow's first branch, which is how the first page of a report is opened.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_work_flow_incident_details);
        log("//////////////////////onCreate//////////////////////////");
        // Keeps the soft keyboard closed when the page opens, even though the page may start with
        // text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        context = this;
        activity = this;
        networkPageIndex = 1;
        // The intent value replaces the reset just above; 1 is used when no page number was
        // passed.
        networkPageIndex = getIntent().getIntExtra("networkPageIndex", 1);
        if (networkPageIndex == 1) formulaQuestionsForTotal = null;//each report's totals start from its own first page
        incident_index_we_want = getIntent().getIntExtra("incident_index_we_want", 0);
        incident_id = getIntent().getStringExtra("incident_id");
        idOfNewReport = getIntent().getStringExtra("idOfNewReport");
        type_for_view_flow_incidents_screen = getIntent().getIntExtra("type_for_view_flow_incidents_screen", -1);
        log("RECEIVED FROM INTENT:");
        log("idOfNewReport -> " + idOfNewReport);
        setViewingIncidentFlagIfRelevant();
        branch_title_we_want_to_start_on = getIntent().getStringExtra("branch_title_we_want_to_start_on");
        if (branch_title_we_want_to_start_on == null || branch_title_we_want_to_start_on.length() == 0) {
            log("branch_title_we_want_to_start_on was not passed in but we can get it now.");
            // With an index past the end of App.workflows, it only warns and leaves the branch
            // title unset.
            if (incident_index_we_want >= App.workflows.length) {
                log("***********************WARNING incident_index_we_want is " + incident_index_we_want + " and App.workflows.length is " + App.workflows.length + " FIX ME!");
                Tools.toast("position (" + incident_index_we_want + ") would be out of bounds, please alert developer.", context);
            } else {
                // The first branch in the workflow's Vector is taken as the starting page.
                Branch firstBranch = (Branch) App.workflows[incident_index_we_want].branches.get(0);
                branch_title_we_want_to_start_on = firstBranch.branch_title;
                log("It is now -> " + branch_title_we_want_to_start_on);
            }
        }
        log("*Received info from intent* incident_id is........................: " + incident_id);
        log("*Received info from intent* incident_index_we_want is.............: " + incident_index_we_want);
        log("*Received info from intent* branch_title_we_want_to_start_on is...: " + branch_title_we_want_to_start_on);
        log("*Received info from intent* type_for_view_flow_incidents_screen is: " + type_for_view_flow_incidents_screen);
        log("*Received info from intent* networkPageIndex is...................: " + networkPageIndex);

    }

    /**
     * VIEW_INCIDENT_WORKFLOW means viewing and CREATE_INCIDENT means creating. Any other value
     * leaves viewingIncident as it was, which defaults to true.
     */
    private void setViewingIncidentFlagIfRelevant() {
        log("setViewingIncidentFlagIfRelevant");
        switch (type_for_view_flow_incidents_screen) {
            case MainActivity.VIEW_INCIDENT_WORKFLOW:
                log("TYPE IS VIEW_INCIDENT_WORKFLOW ");
                viewingIncident = true;
                break;
            case MainActivity.CREATE_INCIDENT:
                log("TYPE IS CREATE_INCIDENT ");
                viewingIncident = false;
                break;

            default:
                log("WARNING THIS TYPE IS UNKNOWN FOR type_for_view_flow_incidents_screen ! " + type_for_view_flow_incidents_screen);
                break;
        }

    }

    /**
     * Rebuilds the page each time the activity returns to the front, including after Back finishes
     * the next page. That rebuild reads the static networkPageIndex, which goBack has already
     * lowered, so the prefilled answers come from this page's saved details.
     */
    @Override
    protected void onResume() {
        super.onResume();
        log("////////////////////////////onResume/////////////////////////////////");
        context = this;
        log("networkPageIndex is " + networkPageIndex);
        // New widgets are about to be made, so the holders for the old ones are dropped.
        myEditTexts = new Vector();
        setViewingIncidentFlagIfRelevant();

        setUpQuestionaire();
    }


    /**
     * Clears the container and rebuilds it for the wanted branch. The decision question's choice
     * from the last build is dropped first, so a choice carries forward only if the widgets
     * restore it from saved data.
     */
    private void setUpQuestionaire() {
        log("setUpQuestionaire()////////SETTING UP SCREEN///////");
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //get linAddTome by its ID.
        linAddTome = (LinearLayout) findViewById(R.id.linAddTome);

        //wipe previous view elements ie. if we hit next.
        if (currentDecisionQuestion != null) {
            log("//////////////Null their answer from last time");
            currentDecisionQuestion.setUserSelectedAnswer(null);
        }
        linAddTome.removeAllViews();

        showBranchesWeAreInterestedIn(incident_index_we_want, layoutInflater, linAddTome, branch_title_we_want_to_start_on);

    }

    /**
     * Builds the page. It walks every branch of the workflow; for each branch whose title matches
     * the wanted one it adds, per detail, the information rows and then, for each question, a
     * title, an optional hint and an input widget. The navigation buttons go last, and only then
     * is the change flag cleared, so prefilling does not count as a change.
     */
    private void showBranchesWeAreInterestedIn(int position, LayoutInflater layoutInflater, LinearLayout linAddTome,
                                               String branch_title_we_want_to_start_on) {
        log("//////////////////////////showBranchesWeAreInterestedIn//////////////////////////////");
        // The identical-answer counter restarts for each build, so saved duplicates are handed out
        // from the first again.
        index_for_identical_answers = 0;
        wf = App.workflows[position];
        log("OK GOT INCIDENT AT INDEX " + position + " WHICH IS " + wf.title
                + " it has " + wf.branches.size() + " branches and " + wf.mappings.size() + " mappings. ");

        log("---------------- NOW SHOWING DETAILS OF CURRENT BRANCH OF INTEREST (" + branch_title_we_want_to_start_on + ")----------------");
        Vector branches = wf.branches;
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(wf.title);
        Enumeration e = branches.elements();

        //for each branch of the incident
        while (e.hasMoreElements()) {
            Branch b = (Branch) e.nextElement();
            log("BRANCH-> TITLE: " + b.branch_title + " ID: " + b.branch_id);

            //get the branch details
            Vector details = b.details;
            // Counts questions across all details of the branch, starting at -1 so the first
            // question gets 0. doLogicForStolenRecovered uses it as an index into the details,
            // which lines up only where each detail holds one question.
            int detailCounter = -1;
            Enumeration detailEnum = details.elements();

            //for each detail
            while (detailEnum.hasMoreElements()) {
                Detail d = (Detail) detailEnum.nextElement();
                // The title check runs inside the detail loop, and the branch loop does not stop
                // at a match, so every branch with this title is shown and currentBranch ends as
                // the last one.
                if (b.branch_title.equals(branch_title_we_want_to_start_on)) {

                    currentBranch = b;
                    currentDetail = d;

                    Vector questions = d.questions;
                    log("     DETAIL flow_branch_id-> " + d.detail_flow_branch_id + "    dqs:" + countDecisionQuestions(d.questions));

                    //show informations
                    Enumeration infoEnum = d.informations.elements();
                    while (infoEnum.hasMoreElements()) {
                        Information info = (Information) infoEnum.nextElement();
                        log("         INFORMATION IN BRANCH  (" + info.information_title + ")");

                        //inflate view
                        View view = layoutInflater.inflate(R.layout.include_workflow_incident_details_textview, linAddTome, false); //
                        TextView tvQuestiontext = (TextView) view.findViewById(R.id.tvQuestiontext);
                        tvQuestiontext.setText(info.information_title);
                        tvQuestiontext.setTypeface(null, Typeface.ITALIC);

                        LinearLayout question_text_lin = (LinearLayout) view.findViewById(R.id.question_text_lin);

                        // The information_type values "1", "2" and "3" colour the row; any other
                        // value keeps the layout's own background.
                        log("info.information_type: type" + info.information_type);
                        //green
                        if (info.information_type.equals("1")) {
                            question_text_lin.setBackgroundColor(Color.GREEN);
                        }
                        //amber
                        if (info.information_type.equals("2")) {
                            question_text_lin.setBackgroundColor(Color.rgb(255, 156, 0));
                        }
                        //red
                        if (info.information_type.equals("3")) {
                            question_text_lin.setBackgroundColor(Color.RED);
                        }

                        //add to linear layout
                        linAddTome.addView(view);
                    }


                    //show questions
                    Enumeration questionEnum = questions.elements();
                    while (questionEnum.hasMoreElements()) {
                        Question question = (Question) questionEnum.nextElement();
                        log("         QUESTION IN BRANCH  [ID:" + question.question_id + "] (" + question.question_question_type + ") " + question.question_title + " DQ? " + question.isDecisionQuestion());

                        detailCounter++;

                        // Looked up before the widget is built, because the add methods prefill
                        // from currentAnswerObject. A null incident_id becomes the text "null"
                        // here and then matches no saved report.
                        currentAnswerObject = findAnswerToPopulateWith("" + incident_id, question);

                        //show some debug info
                        if (question.isDecisionQuestion()) {
                            // Each decision question found replaces the last, so the page's last
                            // decision question decides the next branch.
                            log("currentDecisionQuestion assigned!");
                            currentDecisionQuestion = question;

                            log("         (DQ Found) Possible answers and their mappings -> ");
                            Enumeration enumeration = currentDecisionQuestion.answers.elements();
                            while (enumeration.hasMoreElements()) {
                                Answer answer = (Answer) enumeration.nextElement();
                                // Resolves each answer's target branch now and stores it on the
                                // Answer, so moveOn can read it straight from the chosen answer;
                                // an answer with no match gets null.
                                Branch mappingBranch = getMappingBranch(currentDecisionQuestion.question_id, "" + wf.id, answer.answer_id);
                                answer.setMyMappingBranch(mappingBranch);
                                log("           -" + answer.answer_answer + " (" + answer.answer_id + ") Will go to -> " + (mappingBranch == null ? null : mappingBranch.branch_title));
                            }
                        }

                        /**
                         *
                         * ADD THE QUESTION TITLE - ie. "What is the age of vic"?
                         *
                         */
                        View view = layoutInflater.inflate(R.layout.include_workflow_incident_details_textview, linAddTome, false); //
                        TextView tvQuestiontext = (TextView) view.findViewById(R.id.tvQuestiontext);
                        tvQuestiontext.setText(question.question_title);

                        //add star if its required (or not)
                        if (question.question_required.equals("1")) {
                            // question_required is compared as the text "1"; any other value
                            // leaves the title without a star.
                            tvQuestiontext.setText(question.question_title + "*");
                        }

                        //add to linear layout
                        if (question.isDecisionQuestion()) {
                            tvQuestiontext.setTypeface(null, Typeface.BOLD);
                        }
                        linAddTome.addView(view);
                        LinearLayout question_text_lin = (LinearLayout) view.findViewById(R.id.question_text_lin);

                        /**
                         *
                         * THEIR ANSWER detection
                         *
                         */
                        if (question.question_hint != null && question.question_hint.length() > 0) {
                            // The hint goes inside the title's own layout rather than into the
                            // page list, so it sits with the question text.
                            addHint(layoutInflater, linAddTome, question, question_text_lin);
                        }

                        if (question.isFormulaQuestion()) {
                        }

                        // The question type picks the widget. "reports" and "date" are shown as
                        // single-line text fields, and createJSONAndDoSavePageOnAPI sends this
                        // same set of types as text answers.
                        if (question.question_question_type.equals("textArea")) {
                            addTextArea(layoutInflater, linAddTome, question, question_text_lin, detailCounter, details);

                        } else if (question.question_question_type.equals("textField") ||
                                question.question_question_type.equals("passwordTextField") ||
                                question.question_question_type.equals("textFieldConfirm") ||
                                question.question_question_type.equals("reports") ||
                                question.question_question_type.equals("date")) {
                            addTextField(layoutInflater, linAddTome, question, question_text_lin, detailCounter, details);

                        } else if (question.question_question_type.equals("checkBoxList")) {
                            addCheckBoxList(layoutInflater, linAddTome, question, question_text_lin);

                        } else if (question.question_question_type.equals("radioButtonList")) {
                            addRadioButtonList(layoutInflater, linAddTome, question, question_text_lin);

                        } else if (question.question_question_type.equals("dropDownList")) {
                            addDropDownList(layoutInflater, linAddTome, question, question_text_lin);

                        } else {
                            // An unknown type keeps its title row but gets no input widget; at
                            // save time it is handled as a list question.
                            log("********************WARNING!!!! UNKNOWN UI TYPE (You need to implement this type!) -> " + question.question_question_type);
                        }

                    }
                }
            }
        }
        //add next button
        addButtonsAtBottom(layoutInflater, linAddTome);
        // Prefilled values are set before the listeners are attached, and clearing the flag here
        // makes the freshly built page count as unchanged.
        hasAnythingBeenChanged = false;
        log("hasAnythingBeenChanged becomes false");
    }


    /**
     *
     *
     * SOME QUESTIONS NEED A FORMULA TO BE APPLIED
     *
     *
     */
    private boolean doFormulaLogic(Question question, int detailCounter, Vector details) {
        // Applies a formula question's rule and reports whether its result should be written into
        // the field. The stolen-minus-recovered rule fills question.myFormulaAnswer and returns
        // true. The totals rule only refreshes totalSTOLEN and totalRECOVERED and returns false,
        // and an unknown rule also returns false, so in both those cases the typed text stays.
        log("doFormulaLogic For Question (" + question.question_title + ") the logic we found is:");
        boolean recognised = false;

        String logicSummary = question.question_calculation_formula.substring(0, question.question_calculation_formula.indexOf("$"));
        logicSummary.trim();

        // This constant is checked first, so a formula containing both constants is handled as the
        // stolen-minus-recovered kind.
        if (question.question_calculation_formula.contains(Question.FORMULA_TYPE_SUBTRACTION_STOLEN_RECOVERED)) {
            recognised = doLogicForStolenRecovered(details, detailCounter, question, recognised);
        } else if (question.question_calculation_formula.contains(Question.FORMULA_TYPE_SUBTRACTION_STOLEN_RECOVERED_TOTAL_DIFF)) {
            doLogicForStolenRecovered_TOTAL();
            recognised = false; //return false since we dont save this.
        } else {
            log("****WARNING**** Custom logic was not recognised -> " + question.question_calculation_formula);
        }


        return recognised;
    }

    /**
     * Takes the first question of the detail two places back as the amount stolen, and that of the
     * detail one place back as the amount recovered. The formula question must therefore follow
     * those two in the branch, with detailCounter at least 2. Both answers are parsed as whole
     * numbers. Example: "120" and "45" give 75, and "" and "45" give -45. The difference is stored
     * as text with setFormulaAnswer, and the method returns true whenever it gets that far.
     */
    private boolean doLogicForStolenRecovered(Vector details, int detailCounter, Question question, boolean recognised) {
        log("doLogicForStolenRecovered");
        log("             ___________CUSTOM LOGIC FOUND ON QUESTION ! -> " + "FORMULA_TYPE_SUBTRACTION_STOLEN_RECOVERED");
        log("We need to get the previous questions now");
        log("getting amount stolen from index " + (detailCounter - 2) + " - the details list size is " + details.size());
        Detail stolenDetail = (Detail) details.get(detailCounter - 2);
        Question qAmountStolen = (Question) stolenDetail.questions.get(0);
        log("           QUESTION TITLE: " + qAmountStolen.question_title + "   qAmountStolen-> TITLE " + qAmountStolen.question_title + " VALUE " + qAmountStolen.userAnswerString);

        log("getting amount recovered from index " + (detailCounter - 1) + " - the details list size is " + details.size());
        Detail recoveredDetail = (Detail) details.get(detailCounter - 1);
        Question qAmountRecovered = (Question) recoveredDetail.questions.get(0);
        log("           QUESTION TITLE: " + qAmountRecovered.question_title + "  qAmountRecovered-> TITLE " + qAmountRecovered.question_title + " VALUE " + qAmountRecovered.userAnswerString);

        //Do the calculation now:

        log("Calculate stolen minus recovered");
        log("qAmountStolen.userAnswerString   :" + qAmountStolen.userAnswerString);
        log("qAmountRecovered.userAnswerString:" + qAmountRecovered.userAnswerString);

        if (qAmountStolen.userAnswerString == null || qAmountStolen.userAnswerString.equals("null")) {
            log("**WARNING qAmountStolen.userAnswerString WAS NULL");
        }

        if (qAmountRecovered.userAnswerString == null || qAmountRecovered.userAnswerString.equals("null")) {
            log("**WARNING qAmountRecovered.userAnswerString WAS NULL");
        }

        int amountStolen = 0;
        int amountRecovered = 0;

        // Integer.parseInt throws on null, empty or non-numeric text such as "12.5", and on values
        // outside the int range; the catch leaves each of those as 0.
        try {
            amountStolen = Integer.parseInt(qAmountStolen.userAnswerString);
        } catch (Exception e) {
            log("Cant parse amount stolen, assuming 0.");
        }

        try {
            amountRecovered = Integer.parseInt(qAmountRecovered.userAnswerString);
        } catch (Exception e) {
            log("Cant parse amount recovered, assuming 0.");
        }

        int difference = amountStolen - amountRecovered;
        log("amountStolen     :" + amountStolen);
        log("amountRecovered  :" + amountRecovered);
        log("difference       :" + difference);


        question.setFormulaAnswer("" + difference);
        return true;
    }

    /**
     * Finds the branch that a decision answer leads to by matching question, incident and answer
     * ids against wf.mappings. It returns null when no mapping or branch matches, as for a
     * drop-down list's "Please select an answer" entry.
     */
    private Branch getMappingBranch(String question_id, String incident_id, String answer_id) {
        // Ids are compared as text, with the mapping's fields turned into strings, and the first
        // mapping that matches all three wins. Its flow_branch_id is then looked up through
        // getBranch, which may itself return null.
        Enumeration e = wf.mappings.elements();
        while (e.hasMoreElements()) {
            Mapping m = (Mapping) e.nextElement();
            if (question_id.equals("" + m.question_id) && incident_id.equals("" + m.incident_id) && answer_id.equals("" + m.answer_id)) {
                return getBranch(m.flow_branch_id);
            }
        }
        log("*warning* ---------- getMappingBranch is returning null;!!! ");
        return null;
    }

    /**
     * Inflated against linAddTome only for its layout parameters, since attach is false, and then
     * added to question_text_lin.
     */
    private void addHint(LayoutInflater layoutInflater, LinearLayout linAddTome, Question question, LinearLayout question_text_lin) {
        View viewHint = layoutInflater.inflate(R.layout.include_workflow_incident_details_hint, linAddTome, false); //
        TextView tvHint = (TextView) viewHint.findViewById(R.id.tvHint);
        tvHint.setText(question.question_hint);
        tvHint.setTypeface(null, Typeface.ITALIC);
        question_text_lin.addView(viewHint);
    }

    /**
     * Adds a three-line field prefilled with the saved text. Whenever the field gains or loses
     * focus, the typed text is stored through textFieldOnFocusChanged. The field is registered for
     * the Next handler's forced focus pass unless its question needs a date picker.
     */
    private void addTextArea(LayoutInflater layoutInflater, LinearLayout linAddTome, Question question, LinearLayout question_text_lin, int detailCounter, Vector details) {
        log("$$$$ addTextArea for question->" + question.question_title);

        //add their multi-line answer area
        View view2 = layoutInflater.inflate(R.layout.include_workflow_incident_details_textarea, linAddTome, false); //
        final EditText etAnswer = (EditText) view2.findViewById(R.id.etAnswer);
        etAnswer.setLines(3);
        linAddTome.addView(view2);

        /**
         *
         * POPULATE THE ANSWER
         *
         */
        if (currentAnswerObject == null) {
            log("WARNING currentAnswerObject IS NULL, CANNOT POPULATE UNTIL THIS IS FIXED.");
        } else {
            log("Setting text answer as -> " + currentAnswerObject.text_answer);
            etAnswer.setText(currentAnswerObject.text_answer);
        }

        /**
         *
         * @onFOCUS change on this text area
         */
        etAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                textFieldOnFocusChanged("TEXTAREA", question, etAnswer, hasFocus, detailCounter, details);

            }
        });

        if (question.isDateRelatedAndRequiresDatePicker()) {
            log("*special case* we dont add this one to the edit texts since its a special date one");
        } else {
            log("myEditTexts ADDING EDITTEXT FOR QUESTION " + question.question_title);
            myEditTexts.add(new EditTextHolder(etAnswer, question.question_title));
        }


    }


    /**
     * Adds a single-line field for the text-like types, with an input type chosen from the
     * question type and title. A date question that needs a picker gets a date button on the page
     * instead. Its EditText is still made, filled and given a listener, but it is added neither to
     * the page nor to myEditTexts.
     */
    private void addTextField(LayoutInflater layoutInflater, LinearLayout linAddTome, Question question, LinearLayout question_text_lin, int detailCounter, Vector details) {
        log("$$$$ addTextField for question->" + question.question_title);


        //SPECIAL CASE - should we redirect this text field to something else? (ie a datepicker for date)
        boolean addDatePickerInstead = false;
        if (question.isDateRelatedAndRequiresDatePicker()) {
            log("special case---addDatePickerToo!");
            addDatePickerInstead = true;
        }

        //figure out which keypad to open (0 = don't care, 1 = numbers)
        int keyboardType = 0;

        // A title containing any of these words gets a numeric keypad. Matching is case-sensitive
        // and uses the two spellings listed, except "Receipt number" and "Amount", which appear
        // only capitalised. Because matching is by substring, "Value stolen" gets the number pad,
        // and so does a title such as "Damaged items", which contains "age".
        if (
                question.question_title.contains("Age") || question.question_title.contains("age")
                        || question.question_title.contains("Telephone number") || question.question_title.contains("telephone number")
                        || question.question_title.contains("Phone number") || question.question_title.contains("phone number")
                        || question.question_title.contains("Quantity") || question.question_title.contains("quantity")
                        || question.question_title.contains("Value") || question.question_title.contains("value")
                        || question.question_title.contains("Total") || question.question_title.contains("total")
                        || question.question_title.contains("Contact number") || question.question_title.contains("contact number")
                        || question.question_title.contains("Receipt number") || question.question_title.contains("Amount")

                ) {
            keyboardType = 1;
        }


        //add their single-line answer field
        View view2 = layoutInflater.inflate(R.layout.include_workflow_incident_details_textarea, linAddTome, false); //
        final EditText etAnswer = (EditText) view2.findViewById(R.id.etAnswer);
        etAnswer.setLines(1);

        if (question.question_question_type.equals("passwordTextField")) {
            // Password masking is applied first. The numeric setting below replaces the whole
            // input type, so a password field with a matching title ends up as a plain number
            // field.
            etAnswer.setInputType((InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));

            //ensure cursor is at end of this textfield.
            etAnswer.setSelection(etAnswer.getText().length());
        }

        if (keyboardType > 0) {
            switch (keyboardType) {
                case 1:
                    //set the keypad
                    etAnswer.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;
                default:
                    log("UNKNOWN KEYBOARD TYPE HERE " + keyboardType);
                    break;

            }
        }
        if (addDatePickerInstead) {
            //special case we add instead a date picker button.
            View view3 = layoutInflater.inflate(R.layout.include_workflow_incident_datepicker, linAddTome, false); //
            // The picker button takes the text field's place on screen, so the answer for such a
            // question comes from the picker and from the saved text copied in below, not from
            // typing.
            final Button btSelectDate = (Button) view3.findViewById(R.id.btSelectDate);
            linAddTome.addView(view3);
            final Question q = question;

            btSelectDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    log("onClick btSelectDate");
                    if (q.userAnswerString != null) {
                        log("current question.userAnswerString is " + q.userAnswerString);
                    }
                    Tools.setAnswerForDateAndShowPicker(
                            q,
                            btSelectDate,
                            btSelectDate,
                            activity,
                            false);
                    log("..");
                }
            });

            if (currentAnswerObject == null) {
                log("btSelectDate// WARNING currentAnswerObject IS NULL, CANNOT POPULATE UNTIL THIS IS FIXED.");
            } else {
                log("btSelectDate// Setting text answer as -> " + currentAnswerObject.text_answer);

                /**
                 *
                 *   COVER THIS USE CASE -> setUserSelectedAnswerAsString IS "1376611200000"
                 *
                 */

                if (currentAnswerObject.text_answer.matches("[0-9]+")) {
                    // A saved date of digits only is taken as epoch milliseconds. Any other text
                    // is shown as it was saved, and an empty one leaves the button's label.
                    long dateLong = Long.parseLong(currentAnswerObject.text_answer);
                    Date d = new Date(dateLong);
                    btSelectDate.setText(Tools.getDateString(d));
                } else if (currentAnswerObject.text_answer.length() > 0) {
                    btSelectDate.setText(currentAnswerObject.text_answer);
                }
                // The saved text is copied into the question so that the page's save still sends
                // it when the picker is not used.
                question.setUserSelectedAnswerAsString(currentAnswerObject.text_answer);

            }

        } else {
            linAddTome.addView(view2);


        }

        /**
         *
         * POPULATE THE ANSWER
         *
         */
        if (currentAnswerObject == null) {
            log("WARNING currentAnswerObject IS NULL, CANNOT POPULATE UNTIL THIS IS FIXED.");
        } else {
            log("Setting text answer as -> " + currentAnswerObject.text_answer);
            etAnswer.setText(currentAnswerObject.text_answer);
        }


        /**
         *
         *
         * @GET FOCUS
         */
        etAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                textFieldOnFocusChanged("TEXTFIELD", question, etAnswer, hasFocus, detailCounter, details);
            }
        });


        //We dont add these to the edit texts array for checking later (since they are a special date, and they shouldnt matter to us
        if (question.isDateRelatedAndRequiresDatePicker()) {
            log("*special case* we dont add this one to the edit texts since its a special date one");
        } else {
            log("myEditTexts ADDING EDITTEXT FOR QUESTION " + question.question_title);
            myEditTexts.add(new EditTextHolder(etAnswer, question.question_title));
        }


    }

    /**
     * Runs on both focus gain and focus loss for text fields and text areas. It first compares the
     * typed text with this question's saved answer to raise the change flags. Then, on gaining
     * focus, it fills in computed totals and formula results; on losing focus, it stores the text
     * in the question and may ask for a textFieldConfirm confirmation.
     */
    private void textFieldOnFocusChanged(String whatIsIt, Question question, EditText etAnswer, boolean hasFocus, int detailCounter, Vector details) {
        log(whatIsIt + " textFieldOnFocusChanged-----------------------" + question.question_title);

        //grab answer and check for changes
        log("FIND INCIDENT FOR QUESTION->" + question.question_title);
        // Looked up again because, by the time focus moves, currentAnswerObject may hold another
        // question's answer. For a question with saved duplicates, this lookup also advances
        // index_for_identical_answers.
        currentAnswerObject = findAnswerToPopulateWith("" + incident_id, question);
        log("@@@" + whatIsIt + " Checking for changes they might have made");

        // No saved answer for this question counts as a change, whatever the field holds.
        if (currentAnswerObject == null) {

            log("currentAnswerObject is null, meaning:");
            log("ASSUME THERE WAS A CHANGE SINCE currentAnswerObject IS NULL! ASSUME THEY CHANGED A HALF COMPLETE REPORT.");
            log("S P E C I A L *****ANSWER HAS CHANGED ON hasAnythingBeenChanged becomes true     [FORMULA QUESTION?" + question.isFormulaQuestion() + "]");
            hasAnythingBeenChanged = true;
            hasAnythingBeenChanged_ON_PREVIOUS_SCREEN = true;


        } else {
            log("viewingIncident question.text_answer->" + currentAnswerObject.text_answer + "  etAnswer.getText().toString():" + etAnswer.getText().toString());

            /**
             *
             * special case kill a report half way and we do find a change, but question.hasHadAChange will be false later
             *
             */
            boolean previousAnswerWasNullNewOneIsnt = false;
            // Worked cases. Saved "10" and typed "12" raise both flags and set hasHadAChange.
            // Saved "" and typed "12" raise the flags but set hasHadAChange false, so the save
            // sends an empty id for that question. Saved "10" and typed "10" is no change, and
            // saved "" with an empty field is nothing.
            if ((currentAnswerObject.text_answer == null || currentAnswerObject.text_answer.length() == 0) && etAnswer.getText().toString().length() > 0) {
                log("previousAnswerWasNullNewOneIsnt becomes true, MEANING WE DETECTED A CHANGE.");
                previousAnswerWasNullNewOneIsnt = true;
            }

            // text_answer may be null when previousAnswerWasNullNewOneIsnt is true, so the typed
            // text is the one equals is called on.
            if ((currentAnswerObject.text_answer != null && currentAnswerObject.text_answer.length() > 0) || previousAnswerWasNullNewOneIsnt) {
                if (!etAnswer.getText().toString().equals(currentAnswerObject.text_answer)) {

                    //formula checks should never trigger a change
                    if (question.isFormulaQuestion()) {
                        log("*note this is a formula question we force no changes to be detected*");
                        //no changes detected we do nothing.
                    } else {

                        log("*****ANSWER HAS CHANGED ON " + whatIsIt + " hasAnythingBeenChanged becomes true     [FORMULA QUESTION?" + question.isFormulaQuestion() + "]");
                        hasAnythingBeenChanged = true;
                        hasAnythingBeenChanged_ON_PREVIOUS_SCREEN = true;

                        if (previousAnswerWasNullNewOneIsnt) {
                            question.hasHadAChange = false;
                            log("question.hasHadAChange is set to false");
                        } else {
                            log("question.hasHadAChange is set to true");
                            question.hasHadAChange = true;
                        }
                    }
                } else {
                    log("same.");
                }
            }
        }

        if (!hasAnythingBeenChanged) {
            log("*************NO CHANGES DETECTED***************");
        }


        if (hasFocus) {
            log("Arrived on " + whatIsIt + ". Is it a formula question? " + question.isFormulaQuestion());

            //SPECIAL CASE: DONT ALLOW THEM TO CHANGE THESE YET.
            if (question.question_title.equals("Total Stolen")) {
                // The totals are written after the change check above, so the written value is
                // only compared with the saved one when focus next leaves the field. The titles
                // must match exactly, including case.
                log("*special case* filling in total stolen");
                doLogicForStolenRecovered_TOTAL();
                etAnswer.setText("" + totalSTOLEN);
            }

            if (question.question_title.equals("Total Recovered")) {
                log("*special case* filling in total recovered");
                doLogicForStolenRecovered_TOTAL();
                etAnswer.setText("" + totalRECOVERED);
            }


            if (question.isFormulaQuestion()) {
                //handle any formula logic and deal with the out come. (pass in details)
                boolean formulaWorked = doFormulaLogic(question, detailCounter, details);

                if (formulaWorked) {
                    etAnswer.setText(question.myFormulaAnswer);
                } else {
                    log("****WARNING FORMULA WAS NOT RECOGNISED OR APPLIED- YOU MAY WANT TO FIX THIS, FOR NOW WE LEAVE WHAT THEY TYPED IN!");
                }

            }
            // The field's text is stored on gaining focus too, after any computed value has been
            // written, so a total or formula result reaches the question even without typing.
            question.setUserSelectedAnswerAsString(etAnswer.getText().toString());

        } else {
            log("MOVED FORM " + whatIsIt + ", we store the value entered which was " + etAnswer.getText());

            //grab the answer entered.
            question.setUserSelectedAnswerAsString(etAnswer.getText().toString());

            //special case textFieldConfirm we need to provide an OK button here, and ensure value is equal for user
            log("checking for textFieldConfirm.. ");
            // Once a question is confirmed, isTextFieldConfirmAndHasBeenConfirmed stops further
            // prompts for it. The Next handler's forced focus pass also reaches this point, so an
            // unconfirmed field prompts on Next; showing the dialog does not hold back the save
            // that Next goes on to make.
            if (question.question_question_type.equals("textFieldConfirm") && !question.isTextFieldConfirmAndHasBeenConfirmed) {
                log("SPECIAL CASE--since its textFieldConfirm we ask them to confirm.");


                if (viewingIncident) {
                    log("since we are viewing we dont ask them to confirm unless theres been changes.");
                    // While viewing, an unchanged page skips the prompt. The check reads the
                    // page-wide flag, so a change to any other field on the page also brings the
                    // prompt.
                    if (!hasAnythingBeenChanged) {
                        log("no changes, no need to confirm VRM");
                        return;
                    } else {
                        log("has had changes continue");
                    }
                }

                if (question.userAnswerString == null) {
                    log("BUT NOT YET, until they enter initial value");
                } else {
                    showTextFieldConfirmDialog("Please re-enter the VRM.", question);
                }
            }
        }
    }

    /**
     * Shows a dialog that asks for the value again and compares the entry with
     * question.userAnswerString, both trimmed, so "abc " matches "abc". A match marks the question
     * confirmed and closes the dialog. A mismatch keeps the dialog open with a toast showing the
     * expected value. The dialog has no cancel button of its own.
     */
    private void showTextFieldConfirmDialog(String textString, Question q) {
        final Question question = q;
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.include_dialog_with_edittext);
        dialog.setTitle("Confirm");
        final TextView tvDialogText = (TextView) dialog.findViewById(R.id.tvDialogText);
        tvDialogText.setText(textString);
        final EditText etDialog = (EditText) dialog.findViewById(R.id.etDialog);

        // if they press send....
        Button dialogButton = (Button) dialog.findViewById(R.id.btOK);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tvDialogText.getText().length() > 0) {

                    if (("" + etDialog.getText()).trim().equals(question.userAnswerString.trim())) {
                        log("OK BOTH MATCH LET THEM CONTINUE");
                        question.isTextFieldConfirmAndHasBeenConfirmed = true;
                        dialog.dismiss();
                    } else {

                        log("No match: {" + etDialog.getText() + "} VS {" + question.userAnswerString + "}");
                        Tools.toast("Values do not match. Please enter " + question.userAnswerString, context);
                    }

                } else {
                    Tools.toast("Please enter a value here.", context);
                }
            }
        });
        // Display the dialog.
        dialog.show();
    }

    /**
     * Adds one checkbox per answer, ticking each box whose answer id equals the single saved
     * answer_id. Every toggle, on or off, makes that box's answer the question's selected answer.
     * The selected answer is therefore the box touched last, with its ticked state stored on the
     * Answer.
     */
    private void addCheckBoxList(LayoutInflater layoutInflater, LinearLayout linAddTome, final Question question, LinearLayout question_text_lin) {
        log("$$$$ addCheckBoxList for question->" + question.question_title);

        //for each checkbox and answer
        Enumeration answerEnum = question.answers.elements();
        while (answerEnum.hasMoreElements()) {
            final Answer answer = (Answer) answerEnum.nextElement();

            //inflate view
            View view3 = layoutInflater.inflate(R.layout.include_workflow_incident_details_checkbox, linAddTome, false); //
            CheckBox cbText = (CheckBox) view3.findViewById(R.id.cbText);
            cbText.setText(answer.answer_answer);

            //add to the linear layout
            linAddTome.addView(view3);

            /**
             * SELECT IT IF....
             */
            if (currentAnswerObject == null) {
                log("WARNING currentAnswerObject IS NULL, CANNOT POPULATE UNTIL THIS IS FIXED.");
            } else {
                if (answer.answer_id.equals(currentAnswerObject.answer_id)) {
                    log("FOUND the ANSWER (to " + answer.answer_answer + ") WITH ID " + answer.answer_question_id + " selecting it. ITS ANSWER ID IS " + answer.answer_id + " ");
                    cbText.setChecked(true);
                    question.setUserSelectedAnswer(answer);
                }
            }

            /**
             *
             * @ON CHANGE on this checkbox list we record the answer
             *
             */
            cbText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    log("onCheckedChanged");
                    log("User selected checkbox. Is it a formula question? " + question.isFormulaQuestion());

                    //check for changes
                    log("@@@CHECKBOXLIST Checking for changes they might have made");

                    // This question's own saved answer, not whichever was looked up last on the
                    // screen. With none, any toggle counts as a change, as in the radio handler.
                    if (viewingIncident) {
                        currentAnswerObject = findAnswerToPopulateWith("" + incident_id, question);
                    }
                    if (viewingIncident && currentAnswerObject == null) {
                        hasAnythingBeenChanged = true;
                        hasAnythingBeenChanged_ON_PREVIOUS_SCREEN = true;
                    } else if (viewingIncident) {
                        log("viewingIncident question.answer_id->" + currentAnswerObject.answer_id + "  answer.answer_id:" + answer.answer_id);
                        // A change is counted only when a saved id exists and differs from the
                        // toggled box's answer, so toggling the saved box itself, even to
                        // unticked, is not a change. When creating, no change check runs at all,
                        // since that path saves on every Next.
                        if (currentAnswerObject.answer_id != null && currentAnswerObject.answer_id.length() > 0) {
                            if (!currentAnswerObject.answer_id.equals(answer.answer_id)) {
                                log("*****ANSWER HAS CHANGED ON CHECKBOXLIST hasAnythingBeenChanged becomes true");
                                hasAnythingBeenChanged = true;
                                hasAnythingBeenChanged_ON_PREVIOUS_SCREEN = true;
                                question.hasHadAChange = true;
                            }
                        }
                        if (!hasAnythingBeenChanged) {
                            log("*************NO CHANGES DETECTED***************");
                        }
                    }

                    answer.setMyAnswerBoolean(cbText.isChecked());
                    question.setUserSelectedAnswer(answer);

                }
            });
        }


    }


    /**
     * Adds one radio button per answer, each in its own inflated view, and keeps only one checked
     * by hand through setRadioButtonListAnswers. During the build, the button whose answer id
     * equals the saved one is checked and sent through that same method, so the question gets its
     * answer.
     */
    private void addRadioButtonList(LayoutInflater layoutInflater, LinearLayout linAddTome, final Question question, LinearLayout question_text_lin) {
        log("$$$$ addRadioButtonList for question->" + question.question_title);

        //for each radio button & answer
        Enumeration answerEnum = question.answers.elements();
        final RadioButton[] radioButtons = new RadioButton[question.answers.size()];
        int i = 0;
        boolean answerWasFoundForPopulating = false;
        while (answerEnum.hasMoreElements()) {
            final Answer answer = (Answer) answerEnum.nextElement();

            log("Question with id question_id " + question.question_id + " -> add answer ->" + answer.answer_answer + " -> answerid:" + answer.answer_id);

            //inflate view
            View view3 = layoutInflater.inflate(R.layout.include_workflow_incident_details_radio_button_list, linAddTome, false); //
            final RadioButton rbA = (RadioButton) view3.findViewById(R.id.rbA);
            radioButtons[i] = rbA;
            rbA.setText(answer.answer_answer);

            //add to the linear layout
            linAddTome.addView(view3);


            /**
             * SELECT IT IF....
             */
            if (currentAnswerObject == null) {
                log("WARNING currentAnswerObject IS NULL, CANNOT POPULATE UNTIL THIS IS FIXED.");
            } else {
                if (answer.answer_id.equals(currentAnswerObject.answer_id)) {
                    log("FOUND the ANSWER (to " + answer.answer_answer + ") WITH ID " + answer.answer_question_id + " selecting it. ITS ANSWER ID IS " + answer.answer_id + "   checkbox [" + i + "]");
                    rbA.setChecked(true);

                    // The array is only filled up to this button, so later slots are still null
                    // here and the null check in that method skips them. Its change check compares
                    // against currentAnswerObject, which at this moment is this question's saved
                    // answer, so prefilling counts as no change.
                    setRadioButtonListAnswers(radioButtons, rbA, question, answer);
                    answerWasFoundForPopulating = true;
                }
            }

            //on changed
            rbA.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    log("*****Radio Button selected -> " + rbA.getText());
                    setRadioButtonListAnswers(radioButtons, rbA, question, answer);
                }
            });
            i++;


        }
        if (answerWasFoundForPopulating) {
            log("answer set OK");
        } else {
            log("warning no answer was found for populating");
        }


    }

    /**
     * Unchecks the other buttons and records a decision answer on currentDecisionQuestion. It
     * compares the answer id with currentAnswerObject to raise the change flags, then stores the
     * answer and its checked state on the question. currentAnswerObject is not looked up again
     * here, so after the build it holds whatever the last lookup left.
     */
    private void setRadioButtonListAnswers(RadioButton[] radioButtons, RadioButton rbA, Question question, Answer answer) {
        log("%%%%%%%setRadioButtonListAnswers%%%%%%%%%%");

        if (rbA == null) {
            log("WARNING rbA IS NULL!!!");
        }
        if (question == null) {
            log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!WARNING question IS NULL!!!");
        }

        //set all to false
        for (int j = 0; j < radioButtons.length; j++) {
            RadioButton rb_ = radioButtons[j];

            if (rb_ == null) {
                log("WARNING radioButtons[" + j + "] IS null!");
            } else {
                // Buttons are matched by label, so two answers with the same text would both stay
                // checked.
                if (!rb_.getText().equals(rbA.getText())) {
                    rb_.setChecked(false);
                }
            }
        }

        // The decision answer is stored on currentDecisionQuestion, the field moveOn reads it
        // from.
        if (question.isDecisionQuestion()) {
            log("DECISION QUESTION ANSWERED.");
            currentDecisionQuestion.setUserSelectedAnswer(answer);

        }


        //check for changes
        log("@@@RADIOBUTTONLIST Checking for changes they might have made");
        if (currentAnswerObject != null) {
            log("viewingIncident question.answer_id->" + currentAnswerObject.answer_id + "  answer.answer_id:" + answer.answer_id);
            if (currentAnswerObject.answer_id != null && currentAnswerObject.answer_id.length() > 0) {
                if (!currentAnswerObject.answer_id.equals(answer.answer_id)) {
                    log("*****ANSWER HAS CHANGED ON RADIOBOXLIST hasAnythingBeenChanged becomes true");
                    hasAnythingBeenChanged = true;
                    hasAnythingBeenChanged_ON_PREVIOUS_SCREEN = true;
                    question.hasHadAChange = true;
                }
            }
            if (!hasAnythingBeenChanged) {
                log("*************NO CHANGES DETECTED***************");
            }
        } else {
            log("ASSUME THERE WAS A CHANGE SINCE currentAnswerObject IS NULL! ASSUME THEY CHANGED A HALF COMPLETE REPORT.");
            log("S P E C I A L *****ANSWER HAS CHANGED ON hasAnythingBeenChanged becomes true     [FORMULA QUESTION?" + question.isFormulaQuestion() + "]");
            // With no saved answer to compare, any selection counts as a change.
            hasAnythingBeenChanged = true;
            hasAnythingBeenChanged_ON_PREVIOUS_SCREEN = true;
        }
        answer.setMyAnswerBoolean(rbA.isChecked());
        question.setUserSelectedAnswer(answer);
    }

    /**
     * Adds one spinner for the question, built when the first answer is reached, and selects the
     * saved answer's row. populateSpinner inserts a "Please select an answer" entry at the front
     * of question.answers itself. That Vector belongs to the workflow shared through
     * App.workflows, so later builds find the entry already there.
     */
    private void addDropDownList(LayoutInflater layoutInflater, LinearLayout linAddTome, final Question question, LinearLayout question_text_lin) {
        log("$$$$ addDropDownList for question->" + question.question_title);

        //Add a dropdown list
        Spinner spSpinner = null;

        //position of the previously saved answer, 0 (the default entry) if none was found
        final int[] currentSpinnerPos = new int[1];

        //for each answer we add an entry in the dropdown list
        Enumeration answerEnum = question.answers.elements();
        int index = 0;
        // Vector's Enumeration reads by position, so when the placeholder is inserted at 0 during
        // the first pass, the loop meets the first real answer again at index 1; from then on,
        // index equals the spinner row. Example: answers A, B become placeholder, A, B, and the
        // loop sees A at 0, A at 1 and B at 2, so a saved A ends up selected at row 1.
        while (answerEnum.hasMoreElements()) {
            final Answer answer = (Answer) answerEnum.nextElement();
            log("" + index + " Adding answer->" + answer.answer_answer + " whose id is " + answer.answer_id);
            if (index == 0) {

                //inflate view
                View view4 = layoutInflater.inflate(R.layout.include_workflow_incident_details_dropdownlist, linAddTome, false); //
                spSpinner = (Spinner) view4.findViewById(R.id.spSpinner);
                populateSpinner(context, spSpinner, question.answers);

                //wipe selection
                spSpinner.setSelection(0, false);

                /**
                 * USER SELECTS SOMETHING FROM THIS SPINNER
                 *
                 */
                spSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        log("DROPDOWN LIST onItemSelected " + position);

                        //check for changes
                        log("@@@DROPDOWNLIST Checking for changes they might have made");

                        log("CHECKING FOR CHANGES - currentSpinnerPos[0]:" + currentSpinnerPos[0] + "   VS    " + position);
                        // A change needs a saved row other than the placeholder and a different
                        // row now. Saved row 2 followed by row 3 is a change; no saved answer (row
                        // 0) followed by row 2 is not. When the spinner reports its current
                        // selection, the saved row equals currentSpinnerPos, so that report is no
                        // change.
                        if (currentSpinnerPos[0] != position && currentSpinnerPos[0] != 0) {
                            log("*****ANSWER HAS CHANGED ON DROPDOWNLIST hasAnythingBeenChanged becomes true");
                            hasAnythingBeenChanged = true;
                            hasAnythingBeenChanged_ON_PREVIOUS_SCREEN = true;
                            question.hasHadAChange = true;

                        }
                        if (!hasAnythingBeenChanged) {
                            log("*************NO CHANGES DETECTED***************");
                            if (currentSpinnerPos[0] == 0) {
                                log("moving from default to an answer does not constitute a change");
                            }
                        }

                        if (question.isDecisionQuestion()) {
                            log("DECISION QUESTION ANSWERED.");

                            // position indexes question.answers directly. This works because
                            // populateSpinner may have inserted the placeholder at index 0 of the
                            // same Vector, which keeps the spinner rows and the answers list
                            // aligned.
                            // The "Please select an answer" entry at 0 is no answer.
                            Answer selectedAnswer = position == 0 ? null : (Answer) question.answers.get(position);
                            currentDecisionQuestion.setUserSelectedAnswer(selectedAnswer);

                        } else {
                            log("NORMAL QUESTION ANSWERED.");

                            // Row 0 clears the answer, so a required list question left on the
                            // placeholder fails the save check.
                            Answer selectedAnswer = position == 0 ? null : (Answer) question.answers.get(position);
                            question.setUserSelectedAnswer(selectedAnswer);
                        }


                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        log("/////////////////onNothingSelected////////////////////////");
                    }
                });

                //add to the linear layout
                linAddTome.addView(view4);
            }
            /**
             * SELECT IT IF....
             */
            if (currentAnswerObject == null) {
                log("WARNING currentAnswerObject IS NULL, CANNOT POPULATE UNTIL THIS IS FIXED.");
            } else {
                if (answer.answer_id.equals(currentAnswerObject.answer_id)) {
                    log("FOUND the ANSWER (to " + answer.answer_answer + ") WITH ID " + answer.answer_question_id + " selecting it. ITS ANSWER ID IS " + answer.answer_id + "   spinner item [" + index + "]");
                    // spSpinner is not null here, because the first answer, reached before any
                    // other, creates it.
                    spSpinner.setSelection(index);
                    currentSpinnerPos[0] = index;
                    log("currentSpinnerPos is " + currentSpinnerPos);
                }
            }

            index++;
        }

    }

    /**
     * Used only in the build log.
     */
    private int countDecisionQuestions(Vector questions) {
        int numofDQ = 0;
        Enumeration e = questions.elements();
        while (e.hasMoreElements()) {
            Question q = (Question) e.nextElement();
            if (q.isDecisionQuestion()) {
                numofDQ++;
            }
        }
        return numofDQ;
    }


    /**
     * Linear search by numeric id; the first match wins, and null comes back when there is none.
     */
    private Branch getBranch(int id) {
        Branch branch;

        Enumeration e = wf.branches.elements();
        while (e.hasMoreElements()) {
            branch = (Branch) e.nextElement();
            if (branch.branch_id == id) {
                return branch;
            }
        }
        log("*warning* getBranch cannot find " + id + " - returning null!!");
        return null;
    }

    /**
     * Finds the saved answer for a question on the current page of this report. It searches
     * Tools.incidentDatas for the report, then that report's details for a matching question id
     * and page number. The first match is returned as a new AnswerForPopulation, also stored in
     * currentAnswerObject. When several saved details share this question's id, page and title,
     * the match at position index_for_identical_answers among those with the same id and page is
     * taken instead. Null comes back when the data, the report or a match is missing.
     */
    private AnswerForPopulation findAnswerToPopulateWith(String incident_id, Question question) {
        log("//////////////findAnswerToPopulateWith/////////////////looking for " + incident_id);

        // The counter is reset once per page build, in showBranchesWeAreInterestedIn, so when
        // several saved details share this question's id, page and title, each lookup takes the
        // next of them.

        //check if there are multiple identical answers for this question, if so we will handle differently
        int numOfIdenticalAnswers = countIdenticalAnswersToThisQuestion(question);
        boolean hasMultipleIdenticalAnswers = false;
        if (numOfIdenticalAnswers > 1) {
            hasMultipleIdenticalAnswers = true;
        }

        if (Tools.incidentDatas == null) {
            log("WARNING findAnswerToPopulateWith() WARNING Tools.incidentDatas IS NULL! CANNOT CONTINUE");

        } else {
            boolean found = false;
            for (int x = 0; x < Tools.incidentDatas.length; x++) {

                // Report ids are compared as text, so incident_id must be exactly the id's string
                // form.
                if (("" + Tools.incidentDatas[x].id).equals(incident_id)) {

                    log("FOUND THE INCIDENT IN QUESTION -> " + Tools.incidentDatas[x].id + "  owner_id: " + Tools.incidentDatas[x].owner_id);
                    IncidentData incd = Tools.incidentDatas[x];
                    log("id....................:" + incd.id);
                    log("parent_report_id......:" + incd.parent_report_id);
                    log("user_id...............:" + incd.user_id);
                    log("incident_id...........:" + incd.incident_id);
                    log("brief_description.....:" + incd.brief_description);

                    log("DETAILS: there are....:" + incd.details.size() + " details. Looking for the correct answer obj now");

                    Enumeration detailsEnum = Tools.incidentDatas[x].details.elements();
                    log("== FIND THE RIGHT ANSWER FOR THIS DETAIL==");

                    int j = 0;
                    while (detailsEnum.hasMoreElements()) {
                        IncidentData_Detail incdetail = (IncidentData_Detail) detailsEnum.nextElement();
                        log("LOOKING AT PAGE " + incdetail.details_page_number + " (OUR CURRENT PAGE IS " + networkPageIndex + ") WHICH IS DETAIL (" + incdetail.details_id + "): " + incdetail.details_title + " ");
                        if (incdetail.details_page_number.equals("" + networkPageIndex)) {
                            log("LOOKING AT CURRENT PAGE " + incdetail.details_page_number + " DETAIL (" + incdetail.details_id + "): " + incdetail.details_title + " ");
                        }

                        //grab matches...
                        if (incdetail.details_question_id.equals(question.question_id)) {
                            // Page numbers are stored as text and compared with the page index
                            // written out, e.g. "2"; a padded value such as "02" would not match.
                            if (incdetail.details_page_number.equals("" + networkPageIndex)) {

                                log("         //_______________________%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
                                log("         ----->>>FOUND THEIR DETAIL TO POPULATE QUESTION WITH ANSWER ");

                                /**
                                 * If there are no multiple identical answers we return it here
                                 */
                                boolean wasAssigned = false;
                                if (hasMultipleIdenticalAnswers) {
                                    log("***NOTE**** there are multiple (" + numOfIdenticalAnswers + ") identical answers for this question--AMBIGUITY WILL BE SOLVED USING index_for_identical_answers which is " + index_for_identical_answers);

                                    //this is the right one?
                                    log("is this the right one ? index_for_identical_answers:" + index_for_identical_answers + " VS " + j);
                                    // Example with two saved details for one question on this
                                    // page. The first lookup finds the counter at 0 and takes the
                                    // first match, raising the counter to 1. The next lookup skips
                                    // the first match (j becomes 1) and takes the second. The
                                    // counter is shared by every question on the page.
                                    if (index_for_identical_answers == j) {
                                        log("WE WILL RETURN THIS ONE due to " + index_for_identical_answers);

                                        currentAnswerObject = new AnswerForPopulation();
                                        currentAnswerObject.answer_id = incdetail.details_answer_id;
                                        currentAnswerObject.text_answer = incdetail.details_text_answer;
                                        currentAnswerObject.myDetailsID = incdetail.details_id;
                                        wasAssigned = true;

                                        index_for_identical_answers++;
                                    } else {
                                        log("wont return this one.");
                                    }
                                    j++;

                                } else {
                                    //return anyway
                                    currentAnswerObject = new AnswerForPopulation();
                                    currentAnswerObject.answer_id = incdetail.details_answer_id;
                                    currentAnswerObject.text_answer = incdetail.details_text_answer;
                                    currentAnswerObject.myDetailsID = incdetail.details_id;

                                    log("AnswerForPopulation MADE ");

                                    log("currentAnswerObject.answer_id:" + currentAnswerObject.answer_id);
                                    log("currentAnswerObject.text_answer:" + currentAnswerObject.text_answer);
                                    log("currentAnswerObject.myDetailsID:" + currentAnswerObject.myDetailsID);

                                    wasAssigned = true;
                                }


                                if (wasAssigned) {
                                    log("         ASSIGN ANSWERS TO currentAnswerObject from (" + incdetail.details_title + ") as:");
                                    if (currentAnswerObject.answer_id != null && !currentAnswerObject.answer_id.equals("null")) {
                                        log("         answer_id->" + currentAnswerObject.answer_id);
                                    }
                                    if (currentAnswerObject.text_answer != null && !currentAnswerObject.text_answer.equals("null")) {
                                        log("         text_answer->" + currentAnswerObject.text_answer);
                                    }
                                    if (currentAnswerObject.myDetailsID != null && !currentAnswerObject.myDetailsID.equals("null")) {
                                        log("         myDetailsID->" + currentAnswerObject.myDetailsID);
                                    }

                                    log("         %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
                                    return currentAnswerObject;
                                }


                            }
                        }
                    }


                    //we have found the incident
                    found = true;
                }
            }
            if (!found) {
                log("WARNING DID NOT FIND THIS INCIDENT!");
            }
            log("%%%%%%%%%%%%%%%%%%%%%%%");
            log("%%%%%%%%%%%%%%%%%%%%%%%");
            log("there are no answers to populate with--WARNING IS findAnswerToPopulateWith RETURNING NULL - fix me. !!!");
            log("%%%%%%%%%%%%%%%%%%%%%%%");
            log("%%%%%%%%%%%%%%%%%%%%%%%");
        }


        return null;
    }

    /**
     * Counts the saved details for the current report and page whose question id and title both
     * match this question. A result above 1 makes findAnswerToPopulateWith pick a match by order
     * rather than the first match. The result is 0 when incidentDatas is null.
     */
    private int countIdenticalAnswersToThisQuestion(Question question) {
        // The title must match here, but the lookup's position counter counts matches by id and
        // page alone.
        log("//////////////countIdenticalAnswersToThisQuestion/////////////////");
        int amountFound = 0;

        if (Tools.incidentDatas == null) {
            log("Warning incidentDatas is null, so cannot check if there are multiple answers, i think this is ok if youre creating one ???");
        } else {
            for (int x = 0; x < Tools.incidentDatas.length; x++) {

                if (("" + Tools.incidentDatas[x].id).equals(incident_id)) {

                    Enumeration detailsEnum = Tools.incidentDatas[x].details.elements();

                    while (detailsEnum.hasMoreElements()) {
                        IncidentData_Detail incdetail = (IncidentData_Detail) detailsEnum.nextElement();

                        //grab matches...
                        if (incdetail.details_question_id.equals(question.question_id)) {
                            if (incdetail.details_page_number.equals("" + networkPageIndex)) {
                                if (question.question_title.equals(incdetail.details_title)) {
                                    amountFound++;
                                }

                            }
                        }
                    }
                }
            }
            if (amountFound > 1) {
                log("SPECIAL CASE, this answer has " + amountFound + " identical answers, we will have to use order to distringuish them");

            }
        }
        return amountFound;
    }

    /**
     * Adds the Previous and Next row. On a page with no decision question, it relabels Next as
     * FINISH and adds a photo upload button. Next's handler stores every text field and updates
     * the stolen and recovered list, then saves or moves on depending on the mode and the change
     * flag.
     */
    private void addButtonsAtBottom(LayoutInflater layoutInflater, LinearLayout linAddTome) {
        log("//////addButtonsAtBottom//////");
        View viewUploadPhotoButton = null;

        /**
         * NAVIGATION BUTTONS
         */
        View viewButton = layoutInflater.inflate(R.layout.include_prev_next_buttons, linAddTome, false); //
        btPrevious = (Button) viewButton.findViewById(R.id.btPrevious);
        if (currentDecisionQuestion == null) {
            log("*WARNING* currentDecisionQuestion is null!!");
        }

        btPrevious.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                goBack();
            }
        });
        btNext = (Button) viewButton.findViewById(R.id.btNext);

        /**
         * LAST PAGE
         */
        boolean forcePhotoButton = false;

        if (currentDecisionQuestion == null || forcePhotoButton) {
            log("*END OF QUESTIONS* currentDecisionQuestion is null!!");

            btNext.setText("FINISH");

            //deal with photo uploads
            viewUploadPhotoButton = layoutInflater.inflate(R.layout.include_big_wide_button, linAddTome, false);
            Button btUpload = (Button) viewUploadPhotoButton.findViewById(R.id.btUpload);
            ibPic = (ImageButton) viewUploadPhotoButton.findViewById(R.id.ibPic);
            ibPic.setVisibility(View.GONE);
            btUpload.setText("UPLOAD PHOTO");
            btUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    log("btUpload HIT!//////////////////////////////////////////////////////");

                    // Posting defers the photo dialog until the click has been handled.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // do things on Main (UI) thread...
                            addPhoto();

                        }
                    });
                }
            });

        } else {
            // Next names the following page; on page 2 it reads "STEP 3".
            btNext.setText("STEP " + (networkPageIndex + 1));

        }

        /**
         * IF FIRST STEP NAME IT COOL
         */
        if (networkPageIndex == 1) {

            btPrevious.setText("VIEW INCIDENTS");
        } else {
            btPrevious.setText("STEP " + (networkPageIndex));

        }

        btNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                log("/////////////////////////////btNext hit!/////////////////////////////////");
                if (Tools.questionToSetDateOn_DOB != null) {
                    log("Tools.questionToSetDateOn_DOB is " + Tools.questionToSetDateOn_DOB.userAnswerString);
                }
                log("reportIsBeingViewedButHasChangedAtSomePointDuringViewing: " + reportIsBeingViewedButHasChangedAtSomePointDuringViewing);

                //call clear focus on each edit text to trigger saves on text widgets during viewing

                Enumeration e = myEditTexts.elements();
                while (e.hasMoreElements()) {
                    EditTextHolder eth = (EditTextHolder) e.nextElement();
                    log("%%%%%%%%%%%%%%%% manually calling clear focus on EditTextHolder. this ETD is for question -> " + eth.myQuestion);
                    // requestFocus followed by clearFocus makes each field gain and then lose
                    // focus, so textFieldOnFocusChanged runs both halves. Totals and formula
                    // results are filled in, the text is stored on the question, and a
                    // textFieldConfirm field may prompt.
                    eth.myEt.requestFocus();
                    eth.myEt.clearFocus();
                    log("//FOCUS CLEARED//");

                }


                //when we hit next with this bit of code we run a logic which looks for all the lost and stolen questions and totals them up if
                //they exist
                addLostStolenQuestionsToTotals();

                // When viewing, the save is only offered if something changed; otherwise it moves
                // straight on. When creating, the page is always saved, with moveOn coming from the
                // networking callback.
                if (viewingIncident) {
                    if (hasAnythingBeenChanged) {
                        showDialogYouChangedTheReportDoYouWishToSave();
                    } else {
                        moveOn("addButtonsAtBottom");
                    }
                } else {

                    doSavePageOnNonUIThread();
                }




                log("////////////////////////END OF BTNEXT////////////////////////");
            }
        });

        linAddTome.addView(viewButton);
        if (viewUploadPhotoButton != null) {
            linAddTome.addView(viewUploadPhotoButton);
        }
    }

    /**
     * Lowers the static page number first, since whichever page shows next reads it. When viewing
     * with nothing changed since the last refresh, this page is finished and the earlier instance
     * resumes, rebuilding from the data already held. Otherwise the report data is fetched again;
     * when creating, that fetch happens on every Back.
     */
    private void goBack() {
        log("btPrevious hit!");
        networkPageIndex--;
        justWentBack = true;
        if (viewingIncident) {

            log("GONE BACK DURING VIEWING");
            if (hasAnythingBeenChanged_ON_PREVIOUS_SCREEN) {
                log("SOMETHING HAS CHANGED WE MUST GET FROM API");

                refreshIncidentDataForGoingBack(this);
                // Cleared once the fetch is started, so a second Back with no new change simply
                // finishes.
                hasAnythingBeenChanged_ON_PREVIOUS_SCREEN = false;
            } else {
                log("nothign changed all good.");

                finishMe();
            }


        } else {
            log("GONE BACK DURING CREATION, REGRABBING INCIDENTS TO GET OUR LATEST ANSWERS");

            refreshIncidentDataForGoingBack(this);
        }
    }


    /**
     * *******************************************************************************************
     * This is the hardware BACK BUTTON HERE
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false after goBack keeps the default back handling from also running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            log("HARDWARE BACK BUTTON HIT");
            goBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The list size limit is a string preference, "50" by default, and is parsed before the
     * request.
     */
    private void refreshIncidentDataForGoingBack(Activity me) {
        log("refreshIncidentDataForGoingBack");
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int limit = Integer.parseInt(sharedPrefs.getString("limit", "50"));
        ViewWorkFlow_Incidents_ListActivity.doGetIncidentData(incident_index_we_want, limit, context, Tools.NETWORK_CALL_GET_INCIDENT_DATA_backHitOnCreateReport, me);
    }

    /**
     * Called on Next, while creating or viewing. It adds every "Value stolen" and "Value recovered" question
     * in the current branch, tagged with the page number, to the static running list used for the
     * totals. The list is static and is only ever added to, so pressing Next again on the same
     * page adds duplicates; doLogicForStolenRecovered_TOTAL drops those.
     */
    private void addLostStolenQuestionsToTotals() {
        log("addLostStolenQuestionsToTotals");

        //iterate thru all questions, and get the questions whose names are "Value stolen" & Value recovered"
        if (formulaQuestionsForTotal == null) {
            formulaQuestionsForTotal = new Vector();
            log("created vector to store all formula questions so we can get the total.");
        }
        Enumeration e = currentBranch.details.elements();
        while (e.hasMoreElements()) {
            Detail d = (Detail) e.nextElement();

            if (d.questions == null) log("warning d.questions is null!!");
            Enumeration ee = d.questions.elements();
            while (ee.hasMoreElements()) {
                Question q = (Question) ee.nextElement();
                log("networkPageIndex is " + networkPageIndex + " QUESTION TITLE -> " + q.question_title + " ANSWER " + q.userAnswerString);

                // Titles are matched exactly, including case. The question object and its current
                // answer are kept together with the page number.
                if (q.question_title.equals("Value stolen") || q.question_title.equals("Value recovered")) {
                    LostRecoveredDetailHolder lrdh = new LostRecoveredDetailHolder(networkPageIndex, q, q.userAnswerString);

                    log("ADDED QUESTION TO RUNNING LIST FOR LOST/RECOVERED TOTALS- page : " + networkPageIndex + " and question " + q.question_title + " VAL:" + q.userAnswerString);

                    //store the page, question and value so the totals can be worked out later
                    formulaQuestionsForTotal.add(lrdh);
                }
            }
        }
    }

    /**
     * Recomputes both totals from zero over the running list, counting an entry once per page,
     * title and answer. Example: page 2 stolen 100, added by two Next presses, page 3 stolen 50
     * and page 2 recovered 30 give totalSTOLEN 150 and totalRECOVERED 30. Equal values on two
     * different pages are both counted. When the list is null, both totals stay 0; the method
     * returns true either way.
     */
    private boolean doLogicForStolenRecovered_TOTAL() {
        log("//doLogicForStolenRecovered_TOTAL//");
        onesWeHaveProcessed = new Vector();

        totalSTOLEN = 0;
        totalRECOVERED = 0;

        if (formulaQuestionsForTotal == null) {
            log("WARNING formulaQuestionsForTotal is null cannot do this logic.");
        } else {
            //we have the detail lines. now we enumerate through to total.

            Enumeration e = formulaQuestionsForTotal.elements();
            while (e.hasMoreElements()) {
                LostRecoveredDetailHolder lrdh = (LostRecoveredDetailHolder) e.nextElement();

                //skip entries already counted (same page, title and value)
                boolean beenProcessed = haveProcessedThisOneAlready(lrdh.page, lrdh.q.question_title, lrdh.q.userAnswerString);

                // The repeat check reads the answer now held by the question object, while the sum
                // uses the holder's getValueAsInteger.
                if (!beenProcessed) {
                    onesWeHaveProcessed.add(lrdh);

                    if (lrdh.q.question_title.equals("Value stolen")) {
                        log("//PAGE:" + lrdh.page + " STOLEN " + lrdh.getValueAsInteger());
                        totalSTOLEN += lrdh.getValueAsInteger();
                    }
                    if (lrdh.q.question_title.equals("Value recovered")) {
                        log("//PAGE:" + lrdh.page + " RECOVERED " + lrdh.getValueAsInteger());
                        totalRECOVERED += lrdh.getValueAsInteger();
                    }
                }
            }

            log("TOTAL STOLEN    IS " + totalSTOLEN);

            log("TOTAL RECOVERED IS " + totalRECOVERED);

        }

        return true;


    }

    /**
     * Matches on the question's current answer text, not on a value kept in the holder.
     */
    private boolean haveProcessedThisOneAlready(int page, String title, String answer) {
        Enumeration e = onesWeHaveProcessed.elements();
        while (e.hasMoreElements()) {
            LostRecoveredDetailHolder lrdh = (LostRecoveredDetailHolder) e.nextElement();

            if (lrdh.page == page && lrdh.q.question_title.equals(title) && lrdh.q.userAnswerString.equals(answer)) {
                return true;
            }

        }

        return false;
    }


    /**
     * Runs the save on a new single-thread executor, shut down once the save is handed to it so its
     * thread ends with the save. When the page was saved and the Next button reads "FINISH", the
     * send-report prompt is then posted to the main thread. Exceptions are only logged.
     */
    private void doSavePageOnNonUIThread() {
        log("doSavePageOnNonUIThread");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            public void run() {
                try {
                    boolean saved = createJSONAndDoSavePageOnAPI(activity);

                    // The button label is read on the worker thread to tell whether this is the
                    // final page.
                    if (saved && ("" + btNext.getText()).equals("FINISH")) {
                        log("Since theyre on last page we need to ask them and then generate a SEND REPORT call too ");
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showDialogConfirmSendReport("doSavePageOnNonUIThread");
                            }
                        });
                    }

                } catch (Exception e) {
                    log("PROBLEM IN   createJSONAndDoSavePageOnAPI! " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
        // shutdown accepts no new tasks but lets the submitted save run to the end.
        executor.shutdown();
    }

    /**
     * Advances after a page is done. It raises the page number, then ends the report, shows the
     * send prompt, or opens a new instance for the branch the decision answer maps to. The ending
     * paths start MainActivity without finishing this activity.
     */
    public void moveOn(String calledBy) {
        log("===========moveOn==============" + calledBy);
        networkPageIndex++;
        log("networkPageIndex BECOMES " + networkPageIndex);


        // Completion is assumed when the branch shown is the one moveOn last left and the page was
        // not reached by going back.
        if (currentBranch.branch_title.equals(lastBranchWeWentTo) && !justWentBack) {
            log("/////////WE ARE ON THE SAME BRANCH. MUST BE COMPLETE???///////////");
            lastBranchWeWentTo = "";
            // The page number is set to 0 here, as it is in the no-change viewing path below.
            networkPageIndex = 0;
            reportIsBeingViewedButHasChangedAtSomePointDuringViewing = false;


            //at end of all pages lets return to home menu
            if (viewingIncident) {
                Tools.toast("VIEW INCIDENT COMPLETED.", context);
            } else {
                Tools.toast("CREATE INCIDENT COMPLETED.", context);

            }
            Intent intent = new Intent().setClass(context, MainActivity.class);
            context.startActivity(intent);


        } else {
            // No decision question means this is a final page.
            if (currentDecisionQuestion == null) {

                log("WARNING! currentDecisionQuestion is null - ASSUMIGN NO DECISION QUESTION, BUT REPORT IS DONE");

                log("SO LETS CALL SEND REPORT");

                if (viewingIncident) {
                    log("viewingIncident");

                    if (reportIsBeingViewedButHasChangedAtSomePointDuringViewing) {
                        log("reportIsBeingViewedButHasChangedAtSomePointDuringViewing");


                        //since its being viewed, and has changed, let them send it off directly
                        showDialogConfirmSendReport("moveOn A");


                    } else {
                        //after viewing since they made no changes lets return to main menu

                        log("looks like nothign was changed lets go back to main menu");

                        lastBranchWeWentTo = "";
                        networkPageIndex = 0;

                        //at end of all pages lets return to home menu
                        if (viewingIncident) {
                            Tools.toast("VIEW INCIDENT COMPLETED.", context);
                        } else {
                            Tools.toast("CREATE INCIDENT COMPLETED.", context);

                        }
                        Intent intent = new Intent().setClass(context, MainActivity.class);
                        context.startActivity(intent);
                    }

                } else {
                    //when creating a report we need to send the report first.

                    log("not viewing, ");

                    // When creating, the send prompt's button sets this flag before its request,
                    // so the next moveOn on a final page goes home instead of asking again.
                    if (reportHasJustBeenSent) {
                        log("reportHasJustBeenSent is true go to main menu");

                        //at end of all pages lets return to home menu
                        if (viewingIncident) {
                            Tools.toast("VIEW INCIDENT COMPLETED.", context);
                        } else {
                            Tools.toast("CREATE INCIDENT COMPLETED.", context);

                        }
                        Intent intent = new Intent().setClass(context, MainActivity.class);
                        context.startActivity(intent);


                    } else {
                        log("reportHasJustBeenSent is false, we need to send report");

                        showDialogConfirmSendReport("moveOn B");

                    }

                }
            } else {
                //go to next page
                log("currentDecisionQuestion is -> " + currentDecisionQuestion.question_title);

                log("Possible answers and mappings ->");
                Enumeration answerEnum = currentDecisionQuestion.answers.elements();
                while (answerEnum.hasMoreElements()) {
                    Answer mappedAnswer = (Answer) answerEnum.nextElement();
                    // A drop-down list's "Please select an answer" entry maps to no branch.
                    log("Answer-> " + mappedAnswer.answer_answer + " maps to " + (mappedAnswer.getMyMappingBranch() == null ? null : mappedAnswer.getMyMappingBranch().branch_title));
                }

                Answer usersAnswer = currentDecisionQuestion.getUserSelectedAnswer();
                // Without a mapped branch, the page stays where it is and only a toast is shown.
                if (usersAnswer == null || usersAnswer.getMyMappingBranch() == null) {//the placeholder or a blank answer is no answer
                    Tools.toast("No more data in this report to show. Decision question has not been answered.", context);
                } else {
                    log("USERS ANSWER WAS " + usersAnswer.answer_answer + " so now we want to go to the branch called " + usersAnswer.getMyMappingBranch().branch_title);

                    lastBranchWeWentTo = currentBranch.branch_title;

                    //move onto the next one depending on where we want to go.
                    Intent intent = new Intent()
                            .setClass(context, ViewWorkFlowIncidentDetails.class);
                    // The next page is a new instance of this activity started on top of this one,
                    // so Back can finish it and bring this page back.
                    intent.putExtra("incident_index_we_want", incident_index_we_want);


                    intent.putExtra("incident_id", incident_id);
                    log("PASSING incident_id WHICH IS " + incident_id);

                    intent.putExtra("type_for_view_flow_incidents_screen", type_for_view_flow_incidents_screen);

                    //when creating or viewing we pass and return with the appropriate id
                    intent.putExtra("idOfNewReport", idOfNewReport);


                    //here on a move on we need to indicate which page i want
                    intent.putExtra("branch_title_we_want_to_start_on", usersAnswer.getMyMappingBranch().branch_title);

                    // Passes the page number already raised above, so the next instance matches
                    // the saved details for its own page.
                    intent.putExtra("networkPageIndex", networkPageIndex);

                    context.startActivity(intent);
                    justWentBack = true;
                }
            }
        }
    }


    /**
     * Builds the savepage JSON for every question in the current branch and sends it. For each
     * question it produces an "id" entry, which holds incident_id when the question changed and an
     * empty string otherwise. Text question types go under "text_answer"; the others go under
     * "answer_id". It stops without sending when a required list question has no answer, or, when
     * creating, when any required question is unanswered. This method runs on the executor thread
     * while also touching views and showing toasts. It returns false when it stopped.
     */
    private boolean createJSONAndDoSavePageOnAPI(Activity activityToSave) {
        log("createJSONAndDoSavePageOnAPI()");

        /**
         *
         * If changes have been made the INITIALISE VARS CODE will carry the incident id for changed questions
         */
        if (hasAnythingBeenChanged) {
            log("since there have been changes the savepage, some of the INITIALISE VARS CODE will contain an id and not empty space ");

            // Changes on a viewed report mark it for the send prompt at the end, even if this save
            // later stops on a required question.
            if (viewingIncident) {
                reportIsBeingViewedButHasChangedAtSomePointDuringViewing = true;
                log("flag->reportIsBeingViewedButHasChangedAtSomePointDuringViewing as true.");
            }
        }

        log("================SUMMARY OF SCREEN:======================");

        // An id given when creating is used; otherwise an existing report falls back to
        // incident_id.
        String flowNumber = "" + idOfNewReport;
        String pageNumber = "" + networkPageIndex;
        if (idOfNewReport == null || idOfNewReport.length() == 0) {
            log("idOfNewReport IS NULL THIS MUST MEAN WE ARE DOING A SAVEPAGE, SO WE USE INCIDENT ID INSTEAD.");
            flowNumber = "" + incident_id;
        }

        // Built by string concatenation, with %...% markers that are replaced after the loop.
        // Example result:
        // {"req":"savepage","savepage":{"id":57,"page":2,"IncidentReportDetail":{"direction":"next","id":[{"12":"57","13":""}],"answer_id":[{"13":"4"}],"text_answer":[{"12":"hello"}]}}}.
        // The id and page are written bare, so they must be numeric text.
        String json = "{  \n" +
                "   \"req\":\"savepage\",\n" +
                "   \"savepage\":{  \n" +
                "      \"id\":" + flowNumber + ",\n" +
                "      \"page\":" + pageNumber + ",\n" +
                "      \"IncidentReportDetail\":{  \n" +
                "         \"direction\":\"next\",\n";
        String tmpJSON_forInitialisers = "";
        String tmpJSON_forAnswerIDs = "";
        String tmpJSON_forTextAnswers = "";
        String empty = "";

        String jsonIDInitialisers = "         \"id\":[  \n" +
                "           {\n";
        jsonIDInitialisers += "             %jsoninitvars%\n";
        jsonIDInitialisers += "           }\n" +
                "         ],\n";

        String jsonAnswerIds = "         \"answer_id\":[  \n" +
                "           {\n";
        jsonAnswerIds += "             %jsonanswerids%\n";
        jsonAnswerIds += "           }\n" +
                "         ],\n";

        String jsonTextAnswers = "         \"text_answer\":[  \n" +
                "           {\n";
        jsonTextAnswers += "             %jsontextanswerids%\n";
        jsonTextAnswers += "           }\n" +
                "         ]\n";


        boolean requiredQuestionsAllAnswered = true;


        Enumeration e = currentBranch.details.elements();
        log("currentBranch title: " + currentBranch.branch_title + " this branch as " + currentBranch.details.size() + " details");
        while (e.hasMoreElements()) {
            Detail d = (Detail) e.nextElement();
            log("___________________________________________");
            log(" DETAIL ID:" + d.detail_id + " Detail flow branch ID: " + d.detail_flow_branch_id);
            if (d.questions == null) log("warning d.questions is null!!");
            Enumeration ee = d.questions.elements();
            while (ee.hasMoreElements()) {
                Question q = (Question) ee.nextElement();
                log(" QUESTION TYPE IS " + q.question_question_type);

                /**
                 *
                 *  initialise VARS CODE
                 */


                if (q.hasHadAChange) {
                    log("this question has been changed so we need special json -> " + q.question_title);

                    // Cleared as soon as it is written, so the question is not sent as changed
                    // again on a later save, even if this save stops on a required question.
                    q.hasHadAChange = false;

                    tmpJSON_forInitialisers += "             \"" + q.question_id + "\":\"" + incident_id + "\",\n";
                } else {
                    tmpJSON_forInitialisers += "             \"" + q.question_id + "\":\"" + empty + "\",\n";
                }

                /**
                 *
                 * text based ?
                 */
                if (q.question_question_type.equals("textArea") ||
                        q.question_question_type.equals("textField")
                        || q.question_question_type.equals("passwordTextField")
                        || q.question_question_type.equals("textFieldConfirm")
                        || q.question_question_type.equals("reports")
                        || q.question_question_type.equals("date")
                        ) {
                    log(" STRING BASED");
                    log("     QUESTION: " + q.question_title + " (whose id is " + q.question_id + ") ANSWER-> " + q.userAnswerString);
                    // jsonEscape returns null for null, and concatenation writes that as the text
                    // null, so an unanswered text question is sent as "null" in quotes.
                    tmpJSON_forTextAnswers += "             \"" + q.question_id + "\":\"" + jsonEscape(q.userAnswerString) + "\",\n";

                } else {
                    log(" ANSWER BASED");
                    if(q==null){
                        log("WARNIGN Q IS NULL THIS NEEDS FIXEDD!! CANNOT INSERT THE getUserSelectedAnswer!");
                        Tools.toast("could not insert answer for this question",context);
                    }else {
                        // The required check for list answers returns at once, with no "FINISH"
                        // send prompt.
                        if (q.getUserSelectedAnswer() == null && q.question_required.equals("1")) {
                            Tools.toast("Please answer required questions before proceeding (" + q.question_title + ")", context);
                            log("details of question you need to answer-> " + q.question_title);
                            return false;

                        }
                        if (q.getUserSelectedAnswer() == null && q.question_required.equals("0")) {
                            // An unanswered optional list question gets an Answer built from empty
                            // strings. That Answer stays on the question, and its answer_id goes
                            // into the request.
                            q.setUserSelectedAnswer(new Answer("", "", "", "", "", "", "", "", "", ""));
                            log("warning this is a null answer, but its not required, so we pass over empty strings here IS THIS CORRECT?");
                        }
                        log("     QUESTION: " + q.question_title + " (whose id is " + q.question_id + ") ANSWER-> " + q.getUserSelectedAnswer().answer_answer + " whose id is " + q.getUserSelectedAnswer().answer_id);
                        tmpJSON_forAnswerIDs += "             \"" + q.question_id + "\":\"" + q.getUserSelectedAnswer().answer_id + "\",\n";
                    }
                }

                /**
                 *
                 * SPECIAL CASE - ensure date of birth is populated before we move onwards
                 *
                 * it was set the moment we picked it.
                 */
                if (q.isDateRelatedAndRequiresDatePicker()) {
                    // The text answers have already been written above, so a date copied here
                    // reaches the required check below and later saves, not this request.
                    if (Tools.questionToSetDateOn_DOB != null && Tools.questionToSetDateOn_DOB.userAnswerString != null) {
                        log("Assigning date from earlier... which is " + Tools.questionToSetDateOn_DOB.userAnswerString);
                        q.setUserSelectedAnswerAsString(Tools.questionToSetDateOn_DOB.userAnswerString);
                        log("*special case* date of birth set from earlier selection, its->" + q.userAnswerString);
                    }

                }

                //ensure a required question WAS answered,
                if (q.question_required.equals("1")) {
                    log("%%%%%%%%%%%%%%%%%%%% NOTE THIS IS A REQUIRED QUESTION THEY MUST ANSWER");

                    if (viewingIncident) {
                        log("SINCE WE ARE VIEWING INCIDENT WE SKIP THE CHECKS FOR IF THINGS HAVE BEEN ANSWERED. IS THAT RIGHT?");
                    } else {
                        log("checking if they answered.");
                        // A question counts as answered when it has either a list answer or
                        // non-empty text. An unanswered required question clears the flag, but the
                        // loop goes on, so every such question is logged before the single toast
                        // below.
                        if (q.getUserSelectedAnswer() == null && (q.userAnswerString == null || q.userAnswerString.length() == 0)) {
                            log("*************************THIS QUESTION HAS NOT BEEN ANSWERED CANNOT PROCEED! ->" + q.question_title);
                            requiredQuestionsAllAnswered = false;
                        } else {
                            log("THIS WAS ANSWERED WE CAN PROCEED!");
                            if (q.getUserSelectedAnswer() != null) {
                                log("ITS AN LIST BASED ANSWER");
                                log("q.getUserSelectedAnswer()->" + q.getUserSelectedAnswer().toString());
                            }
                            if (q.userAnswerString != null) {
                                log("ITS A STRING BASED ANSWER");
                                log("q.userAnswerString->" + q.userAnswerString);
                            }
                        }
                    }

                }


            }
        }

        //remove some JSON tid-bits in strings.
        tmpJSON_forInitialisers = tmpJSON_forInitialisers.trim();
        // Each entry ends with a comma and a newline. trim drops the trailing newline, so the
        // character removed below is the final comma: "12":"57", followed by a newline becomes
        // "12":"57".
        tmpJSON_forTextAnswers = tmpJSON_forTextAnswers.trim();
        tmpJSON_forAnswerIDs = tmpJSON_forAnswerIDs.trim();

        if (tmpJSON_forInitialisers.length() > 0) {
            tmpJSON_forInitialisers = tmpJSON_forInitialisers.substring(0, tmpJSON_forInitialisers.length() - 1); //remove comma
        } else {
            log("tmpJSON_forInitialisers is empty no comma to remove.");
        }
        if (tmpJSON_forTextAnswers.length() > 0) {
            tmpJSON_forTextAnswers = tmpJSON_forTextAnswers.substring(0, tmpJSON_forTextAnswers.length() - 1); //remove comma
        } else {
            log("tmpJSON_forTextAnswers is empty no comma to remove.");
        }
        if (tmpJSON_forAnswerIDs.length() > 0) {
            tmpJSON_forAnswerIDs = tmpJSON_forAnswerIDs.substring(0, tmpJSON_forAnswerIDs.length() - 1); //remove comma
        } else {
            log("tmpJSON_forAnswerIDs is empty no comma to remove.");
        }


        jsonIDInitialisers = jsonIDInitialisers.replace("%jsoninitvars%", tmpJSON_forInitialisers);
        jsonAnswerIds = jsonAnswerIds.replace("%jsonanswerids%", tmpJSON_forAnswerIDs);
        jsonTextAnswers = jsonTextAnswers.replace("%jsontextanswerids%", tmpJSON_forTextAnswers);

        json += jsonIDInitialisers;
        json += jsonAnswerIds;
        json += jsonTextAnswers;
        json += "      }\n" +
                "   }\n" +
                "}";

        if (!requiredQuestionsAllAnswered) {
            log("required questions not all answered - DONT MOVE ON.");
            Tools.toast("Please answer required questions, marked by *", context);
        } else {
            log("JSON is as follows:");
            log("\n" + json + "\n");


            Tools t = new Tools();

            boolean requireProgressDialog = true;
            // On the final page, no activity is registered for the end of networking and no
            // progress dialog is shown; doSavePageOnNonUIThread posts the send prompt instead. On
            // other pages, this activity is registered.
            if (("" + btNext.getText()).equals("FINISH")) {
                log("we wont go anywhere after networking");
                t.SetActivityToCallWhenNetworkingIsDone(null);
                requireProgressDialog = false;
            } else {
                log("we`ll go somewhere in moveOn after networking");
                t.SetActivityToCallWhenNetworkingIsDone(activity);
            }
            log("-------------SUBMITTING TO THE API---------");

            try {
                // The token is part of the path. Any exception from the call is logged, and the
                // method still returns true.
                t.doNetworkCall(Tools.NETWORK_CALL_SAVEPAGE, App.getServer() + "/api/request/token/" + App.tokenCache, context, json, requireProgressDialog);
            } catch (Exception ex) {
                log("ERROR submitting this request to the server! " + ex.getMessage());
                ex.printStackTrace();
            }

        }
        return requiredQuestionsAllAnswered;
    }

    // escape characters that would otherwise break a JSON string value
    private static String jsonEscape(String s) {
        if (s == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again; the text a"b becomes a\"b. Other control characters, such as tabs,
        // are left as they are.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Clears lastBranchWeWentTo before finishing, so a later moveOn's completion check starts from
     * an empty title.
     */
    private void finishMe() {
        log("============================FINISH=============================");
        lastBranchWeWentTo = "";
        finish();
    }


    /**
     * Fills the spinner with the answers' texts. When the first entry is not already "Please
     * select an answer", that entry is inserted at index 0 of the given Vector itself. Because the
     * Vector is changed in place, spinner rows and Vector positions stay aligned, and the entry
     * stays for later builds. contents must not be empty, since its first element is read.
     */
    public void populateSpinner(Context context, Spinner spinner, Vector contents) {

        //ensure top answer is "Please select an answer", if it isnt add it in first.
        Answer a = (Answer) contents.get(0);

        if (!a.answer_answer.equals("Please select an answer")) {
            log("adding a please select answer element because SET_DEFAULT_ANSWER_AS_TOP_IN_LISTS_ETC is " + SET_DEFAULT_ANSWER_AS_TOP_IN_LISTS_ETC);
            contents.add(0, new Answer("", "", "Please select an answer", "", "", "", "", "", "", ""));

        }


        String[] arrayContents = vectorToArray(contents);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_item, arrayContents);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Each element must be an Answer; the result holds their answer_answer texts in Vector order.
     */
    public static String[] vectorToArray(Vector vector) {
        String[] returnMe = new String[vector.size()];
        int i = 0;
        Enumeration e = vector.elements();
        while (e.hasMoreElements()) {
            Answer answer = (Answer) e.nextElement();
            returnMe[i] = answer.answer_answer;
            i++;
        }
        return returnMe;
    }


    /**
     * thisUserIsReportOwner returns true, so the menu with the lock toggle is the one inflated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        log("onCreateOptionsMenu");
        if (thisUserIsReportOwner()) {
            getMenuInflater().inflate(R.menu.menu_main_with_toggelreportlock, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }
        return true;
    }

    private boolean thisUserIsReportOwner() {
        log("WARNING WE ARE ASSUMING ALL USERS ARE THE OWNER UNTIL WE FIND A WAY TO QUERY THIS. (IE HOW DO WE KNOW OUR OWN ID??)");
        return true;
    }

    /**
     * Action Bar on select item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; others go to the superclass.
        boolean itHit = true;
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(context, SettingsActivity.class));
                break;
            case R.id.action_logout:
                logout();
                break;
            case R.id.action_incident:
                startActivity(new Intent(context, AddIncidentActivity_.class));
                break;
            case R.id.action_home:
                startActivity(new Intent(context, MainActivity.class));
                break;
            case R.id.action_togglereportlock:
                doToggleReportLock();
                break;

            default:
                itHit = super.onOptionsItemSelected(item);
                break;
        }

        return itHit;
    }

    /**
     * Sends a lock or unlock request for incident_id, alternating with each tap on this screen:
     * the first tap locks, the second unlocks and the third locks again. The counter moves on even
     * when the request throws, since the exception is caught before it.
     */
    private void doToggleReportLock() {
        log("doToggleReportLock");

        log("////////////////////////////////NETWORK_CALL_DO_REPORT_LOCK");
        Tools t = new Tools();

        try {
            /*Sample request:
            {
                "req":"togglereportlock",
                "togglereportlock": {
                    "id": 43,
                    "action": "lock"
                }
            }*/

            String lockOrUnlock = "lock";
            if (timesLocked == 1) {
                lockOrUnlock = "unlock";
            }
            Tools.toast(lockOrUnlock + "ing report.", context);


            // incident_id is written bare as the id, so it must be numeric text.
            String jsonReq = "{\"req\":\"togglereportlock\", \"togglereportlock\": {\"id\":" + incident_id + ", \"action\": \"" + lockOrUnlock + "\"}}\n";

            log("JSON is as follows:");
            log("\n" + jsonReq + "\n");

            boolean needProgressBar = false;
            t.doNetworkCall(Tools.NETWORK_CALL_DO_REPORT_LOCK, App.getServer() + "/api/request/token/" + App.tokenCache, context, jsonReq, needProgressBar);
        } catch (Exception e) {
            log("Exception doing NETWORK_CALL_GETASSETS in!! " + e.getMessage());

        }

        timesLocked++;
        if (timesLocked == 2) timesLocked = 0;

    }

    /**
     * Asks first. Confirming runs App.doLogout and opens SettingsActivity; Cancel does nothing.
     */
    private void logout() {
        new AlertDialog.Builder(this)
                .setTitle("Logout")
                .setMessage("Do you want to log out?")
                .setPositiveButton("Log out", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        App.doLogout();
                        startActivity(new Intent(context, SettingsActivity.class));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }


    /**
     * Uploads base64 data through App.app for the given report id. A MerlinError shows its m text
     * in a toast, and any other exception raised inside the try shows a generic one.
     */
    void uploadFile(String base64, String incident_id) {
        int currentIncidentId = Integer.parseInt(incident_id);
        try {

            try {
                App.app.uploadFile(currentIncidentId, base64);
                Tools.toast("Uploaded image", context);

            } catch (MerlinError merlinError) {
                Tools.toast("Error uploading file " + merlinError.m, context);
                log("upload error! " + merlinError);

            }

        } catch (Exception e) {
            Tools.toast("Unknown error ", context);
            log("unknown error uploading! " + e.getMessage());

        }
    }

    /**
     * Asks whether to take a picture or pick one. Camera writes to a new file named by
     * getOutputMediaFile and kept in photoFile; Gallery asks for an image from external storage.
     * Any exception while starting either is logged and answered with a toast about camera
     * permission.
     */
    private void addPhoto() {
        log("--addPhoto---");

        final CharSequence[] items = {"Camera", "Gallery"};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Select picture from");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                try {


                    if (items[item].equals("Camera")) {
                        log("They select from CAMERA");
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        photoFile = Uri.fromFile(getOutputMediaFile());
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoFile);
                        startActivityForResult(intent, IMAGE_SELECT_CAMERA_mainPhoto);


                    } else if (items[item].equals("Gallery")) {
                        log("They select from GALLERY");

                        Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(pickPhoto, IMAGE_SELECT_GALLERY_mainPhoto);
                    }
                } catch (Exception e) {
                    log("PEOBLEM DOING PHOTO STUFF " + e.getMessage());
                    Tools.toast("Please grant permissions for Camera for this app", context);

                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Names the file after the current time to the second, so two captures in the same second get
     * the same name. It returns null when the folder cannot be made.
     */
    private static File getOutputMediaFile() {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "CameraDemo");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return new File(mediaStorageDir.getPath() + File.separator
                + "IMG_" + timeStamp + ".jpg");
    }

    /**
     * Camera results are read from photoFile, which was set before the capture and is kept in the
     * instance state. Gallery results use the URI that was returned. Both are shrunk and then
     * uploaded for incident_id.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        log("onActivityResult IMAGE CAME BACK!");

        Uri selectedImage;

        switch (requestCode) {

            case IMAGE_SELECT_CAMERA_mainPhoto:
                log("IMAGE_SELECT_CAMERA");
                if (resultCode == RESULT_OK) {
                    log("RESULT_OK");


                    // The camera result carries no image data here; the written file is read from
                    // photoFile's path.
                    photoPath = Tools.makeSmallerImage(ibPic, photoFile.getPath(), "gallery", context);

                    // Uploads under incident_id, not idOfNewReport.
                    upload(incident_id, context);

                } else {
                    log("WARNING RESULT WAS NOT OK!!!!!!!!!!!!");
                }
                break;

            case IMAGE_SELECT_GALLERY_mainPhoto:
                log("IMAGE_SELECT_GALLERY");
                if (resultCode == RESULT_OK) {
                    log("RESULT_OK");

                    selectedImage = imageReturnedIntent.getData();
                    if (selectedImage == null) {
                        log("********WARNING selectedImage WAS STILL NULL DESPITE RESULT OK!! WONT CONTINUE!");
                        Tools.toast("Error! SelectedImage was still null.", context);
                        // break leaves the switch, so nothing is uploaded.
                        break;
                    }

                    log("ORIGINAL PATH TO IMAGE: " + selectedImage.getPath());
                    photoPath = Tools.getFileNameByUri(context, selectedImage);


                    photoPath = Tools.makeSmallerImage(ibPic, photoPath, "gallery", context);

                    upload(incident_id, context);

                } else {
                    log("WARNING RESULT WAS NOT OK!!!!!!!!!!!!");
                }
                break;
            default:
                log("Unknown response type, FAILED! " + requestCode);
                break;
        }
    }

    /**
     * Sends Tools.lowQualityImage as a base64 JPEG data URI under a random file name. If the
     * conversion fails, nothing is sent.
     */
    public static void upload(String incident_id_, Context context) {
        log("-------------uploading image---------------------->");
        Tools t = new Tools();

        String base64 = null;
        try {
            base64 = Tools.convertToBase64(context, Tools.lowQualityImage);

            Tools.toast("Uploading image...", context);
        } catch (Exception e) {
            log("//// error uploading photo " + e.getMessage());
            e.printStackTrace();
            Tools.toast("Error preparing the photo, it was not sent.", context);
            return;
        }

        log("////////////////////////////////NETWORK_CALL_UPLOAD_PHOTO");
        try {
            // Each upload gets a new random file name.
            String filename = UUID.randomUUID().toString() + ".jpg";
            log("incident_report_id WILL BE " + incident_id_);
            // The image goes inline as a data URI; incident_id_ is written bare, so it must be
            // numeric text.
            String jsonReq = "{req: \"uploadfile\", uploadfile:{\"filename\":\"" + filename + "\", base64string:\"data:image/jpeg;base64," + base64 + "\", incident_report_id:" + incident_id_ + "}}\n";

            log("JSON is as follows:");
            log("\n" + jsonReq + "\n");

            boolean needProgressBar = false;
            t.doNetworkCall(Tools.NETWORK_CALL_UPLOAD_PHOTO, App.getServer() + "/api/request/token/" + App.tokenCache, context, jsonReq, needProgressBar);
        } catch (Exception e) {
            log("Exception doing NETWORK_CALL_GETASSETS in!! " + e.getMessage());

        }


    }


    /**
     * Asks whether to send the report, worded as caching when Tools.isConnected returns false.
     * Either way, the positive button makes the same sendreport request, with this activity
     * registered for when networking is done; Cancel does nothing.
     */
    private void showDialogConfirmSendReport(String whoCalled) {
        log("---->showDialogConfirmSendReport called by " + whoCalled);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String textOnPositiveButton = "Send";
        builder.setMessage("Do you wish to send the report?")
                .setTitle("Send Report");
        if (!Tools.isConnected(context)) {
            builder.setMessage("Do you wish to cache the report for later?")
                    .setTitle("No Connectivity");
            textOnPositiveButton = "Cache";

        }


        builder.setPositiveButton(textOnPositiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                log("They hit SEND");

                log("reportIsBeingViewedButHasChangedAtSomePointDuringViewing is being flagged as false because we are about to do the send report.");
                // Both flags change before the request is made.
                reportIsBeingViewedButHasChangedAtSomePointDuringViewing = false;
                reportHasJustBeenSent = true;


                // A report opened for viewing may have no idOfNewReport, so incident_id is used
                // and kept.
                if (idOfNewReport == null) {
                    log("WARNING idOfNewReport is null, WE WILL ASSUME THIS WAS AN EXISTING REPORT AND ASSIGN incident_id INSTEAD");
                    idOfNewReport = incident_id;
                }


                // The id is written bare, so it must be numeric text.
                String json = "{req:\"sendreport\", \"sendreport\":{id: " + idOfNewReport + "}}";

                log("JSON is as follows:");
                log("\n" + json + "\n");
                Tools t = new Tools();
                t.SetActivityToCallWhenNetworkingIsDone(activity);
                log("-------------SUBMITTING TO THE API---------");
                try {
                    t.doNetworkCall(Tools.NETWORK_CALL_SEND_REPORT, App.getServer() + "/api/request/token/" + App.tokenCache, context, json, true);
                } catch (Exception e) {
                    log("ERROR submitting this request to the server! " + e.getMessage());
                    e.printStackTrace();
                }


            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                log("They hit CANCEL");
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Shown by Next when a viewed page has changed. Save runs the same background save used when
     * creating; Cancel moves on without saving, so the page's answers are not sent.
     */
    private void showDialogYouChangedTheReportDoYouWishToSave() {
        log("showDialogYouChangedTheReportDoYouWishToSave");

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String textOnPositiveButton = "Save";
        builder.setMessage("You have made some changes. Do you wish to save your changes to this report?")
                .setTitle("Save Changes");


        if (!Tools.isConnected(context)) {
            builder.setMessage("Do you wish to cache the report changes for later?")
                    .setTitle("No Connectivity");
            textOnPositiveButton = "Cache";

        }


        builder.setPositiveButton(textOnPositiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                log("They hit SEND");
                doSavePageOnNonUIThread();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                log("They hit CANCEL - MOVE ON AS USUAL");
                moveOn("showDialogYouChangedTheReportDoYouWishToSave");


            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        log("onSaveInstanceState");
        // Keeps the camera target across recreation; null is stored when no picture was asked for.
        outState.putParcelable("photoFile", photoFile);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        log("onRestoreInstanceState");
        // The camera may still write the photo while this screen is being made again.
        photoFile = savedInstanceState.getParcelable("photoFile");
    }

    /**
     * Static so that the static upload method can use it; it writes output only when Tools.DEBUG
     * is set.
     */
    private static void log(String s) {
        if (Tools.DEBUG) Log.d("App", "ViewWorkFlowIncidentDetails#######" + s);
    }

    /**
     * Saved answer for one question, as read from one saved detail. findAnswerToPopulateWith
     * overwrites all three empty-string defaults with that detail's values.
     */
    public class AnswerForPopulation {
        public String answer_id = "";
        public String text_answer = "";
        public String myDetailsID = "";

    }
}
