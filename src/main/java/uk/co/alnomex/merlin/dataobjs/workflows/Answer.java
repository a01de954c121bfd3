/*
 * Holds one answer row as strings, exactly as given to the constructor. It also holds a link to a
 * Branch set later through setMyMappingBranch, and a flag set by the caller. The constructor marks
 * the answer empty only when all ten fields are the empty string.
 */
package uk.co.alnomex.merlin.dataobjs.workflows;

import android.util.Log;

import uk.co.alnomex.merlin.Common.Tools;

public class Answer {

	public String answer_id;

	public String answer_question_id;

	public String answer_answer;

	public String answer_hint;
	
	
	public String answer_icon;
		

	public String answer_user_id;

	public String answer_position;

	public String answer_status;

	public String answer_create_time;

	public String answer_update_time;
	
	/**
	 * Package-private and null until setMyMappingBranch is called.
	 */
	Branch mappingBranch;
	
	/**
	 * Stays false unless every field checked in the constructor equals "".
	 */
	public boolean isEmptyAnswer;
	
	public boolean myAnswer;
	
	
	public Answer(String answer_id_, String answer_question_id_, String answer_answer_, String answer_hint_, String answer_icon_, String answer_user_id_, String answer_position_, String answer_status_,
			String answer_create_time_, String answer_update_time_) {
		
		answer_id = answer_id_;
		answer_question_id = answer_question_id_;
		answer_answer = answer_answer_;
		answer_hint = answer_hint_;
		answer_icon = answer_icon_;
		answer_user_id = answer_user_id_;
		answer_position = answer_position_;
		answer_status = answer_status_;
		answer_create_time = answer_create_time_;
		answer_update_time = answer_update_time_;
		
		// Calling equals on each field means a null argument throws NullPointerException here. A
		// null answer_id fails at once; a later null field fails only if every earlier field is
		// "".
		if (answer_id.equals("") && answer_question_id.equals("") && answer_answer.equals("") && answer_hint.equals("") &&
				answer_icon.equals("") && answer_user_id.equals("") && answer_position.equals("") && answer_status.equals("") &&
				answer_create_time.equals("") && answer_update_time.equals("")) {
			
			debugLog("**NOTE** THIS IS AN EmptyAnswer - isEmptyAnswer is true");
			isEmptyAnswer = true;
		}
	}
	
	
	
	public void setMyMappingBranch(Branch mappingBranch_) {
		mappingBranch = mappingBranch_;
	}
	
	public Branch getMyMappingBranch() {
		// Still returns the null after logging, so callers must handle an unset branch.
		if (mappingBranch == null) {
			debugLog("Warning mappingBranch is coming back as null!!");
		}
		return mappingBranch;
	}
	
	public void setMyAnswerBoolean(boolean myAnswer_) {
		myAnswer = myAnswer_;
	}
	
	
	
	private void debugLog(String s) {
		if (Tools.DEBUG) {
			Log.d("App", "Answer#######" + s);
		}
	}	

}
