/*
 * Models one question of an incident report group. It holds the question's settings as strings,
 * the possible answers added through addAnswer, and the user's response. That response is kept as
 * a chosen Answer, as free text in userAnswerString, or as a computed value in myFormulaAnswer.
 * The helper checks read the string settings: isDecisionQuestion compares a flag with "1",
 * isFormulaQuestion tests for a non-empty formula, and isDateRelatedAndRequiresDatePicker searches
 * the title.
 */
package uk.co.alnomex.merlin.dataobjs.workflows;

import android.util.Log;

import java.util.Vector;

import uk.co.alnomex.merlin.Common.Tools;

public class Question{


	public static final String FORMULA_TYPE_SUBTRACTION_STOLEN_RECOVERED       = "SUBTRACTION|STOLEN-RECOVERED";
	public static final String FORMULA_TYPE_SUBTRACTION_STOLEN_RECOVERED_TOTAL_DIFF    = "'SUM(REPLACE(text_answer";

	public String question_id         ;
	public String question_incident_report_group_id	;
	public String question_title     ;
	public String question_hint     ;
	public String question_decision_question     ;
	public String question_required     ;
	public String question_question_type     ;
	public String question_hide_from_report_summary     ;
	public String question_calculation_type     ;
	public String question_calculation_formula     ;
	public String question_status     ;
	public String question_create_time     ;
	public String question_update_time     ;

	public String userAnswerString;
	public String myFormulaAnswer;

	/**
	 * A raw Vector of possible answers, in the order addAnswer was called. It is created in the
	 * constructor, so addAnswer works straight after construction.
	 */
	public Vector answers;

	public Question(
			  String question_id
			, String question_incident_report_group_id
			, String question_title
			, String question_hint
			, String question_decision_question
			, String question_required
			, String question_question_type
			, String question_hide_from_report_summary
			, String question_calculation_type
			, String question_calculation_formula
			, String question_status
			, String question_create_time
			, String question_update_time
	        ){

		this.question_id         = question_id;
		this.question_incident_report_group_id	= question_incident_report_group_id;
		this.question_title		= question_title;
		this.question_hint		= question_hint;
		this.question_decision_question		= question_decision_question;
		this.question_required		= question_required;
		this.question_question_type		= question_question_type;
		this.question_hide_from_report_summary		= question_hide_from_report_summary;
		this.question_calculation_type		= question_calculation_type;
		this.question_calculation_formula		= question_calculation_formula;
		this.question_status		= question_status;
		this.question_create_time		= question_create_time;
		this.question_update_time		= question_update_time;

		answers = new Vector();

	}

	public void addAnswer(Answer answer){
		answers.add(answer);
	}

	public boolean isDecisionQuestion(){

		boolean value = false;
		// Only the exact string "1" counts as true; "true" or " 1" give false, and a null flag
		// throws NullPointerException.
		if (question_decision_question.equals("1")){
			value = true;
		}
		return value;
	}

	/**
	 * This class never writes this flag, so it stays false until a caller sets it.
	 */
	public boolean isTextFieldConfirmAndHasBeenConfirmed;

	Answer userSelectedAnswer;
	/**
	 * Returns the stored Answer, or null while none has been set. Nothing falls back to the first
	 * entry of answers, so callers must treat null as unanswered.
	 */
	public Answer getUserSelectedAnswer(){
		Answer value = null;
		if (userSelectedAnswer == null){
			log("userSelectedAnswer is still null.");
			// This branch only logs a message; the result stays null whether or not answers exist.
			if (answers.size() != 0){
				// no default answer is picked, so the user has to answer the question
				log("since SET_DEFAULT_ANSWER_AS_TOP_IN_LISTS_ETC is false, we return null here and force them to answer the question which is "+question_title);
			}
		}else{
			value = userSelectedAnswer;
		}
		return value;
	}

	public void setUserSelectedAnswer(Answer userSelectedAnswer){
		this.userSelectedAnswer = userSelectedAnswer;
		log("setUserSelectedAnswer received userSelectedAnswer -> "+userSelectedAnswer);
	}

	/**
	 * Stores free-text input apart from userSelectedAnswer. Setting one leaves the other
	 * unchanged.
	 */
	public void setUserSelectedAnswerAsString(String stringAnswer){
		this.userAnswerString = stringAnswer;
		log("setUserSelectedAnswerAsString received stringAnswer -> "+userAnswerString);
	}

	public boolean isFormulaQuestion() {
		// The null check runs first, so a missing formula returns false instead of throwing. An
		// empty string also gives false.
		return question_calculation_formula != null && question_calculation_formula.length() > 0;
	}

	public void setFormulaAnswer(String formulaAnswer){
		log("setFormulaAnswer received "+formulaAnswer);
		myFormulaAnswer = formulaAnswer;
	}

	public boolean hasHadAChange;

	public boolean isDateRelatedAndRequiresDatePicker() {
		boolean value = false;

		// Matching is a case-sensitive substring search over the listed spellings. "Customer date
		// of birth" matches, but "DATE OF BIRTH" does not. A null title throws
		// NullPointerException.
		if (question_title.contains("Date of birth") ||  question_title.contains("date of birth")
			|| question_title.contains("Date Payment") ||  question_title.contains("date payment")
			|| question_title.contains("Payment Date")){
			value = true;
			log("isDateRelatedAndRequiresDatePicker is true");
		}

		return value;
	}


	private void log(String text){
		if (Tools.DEBUG) Log.d("App", "Question" + "#######" +text);
	}

}
