/*
 * Holds one detail record that links a flow branch to a question or an information item. It
 * collects Question and Information objects into two lists that start empty and keep insertion
 * order. Ids are kept as strings, while the times are longs.
 */
package uk.co.alnomex.merlin.dataobjs.workflows;

import android.util.Log;

import java.util.Vector;

import uk.co.alnomex.merlin.Common.Tools;

public class Detail {

	public String detail_id;

	public String detail_flow_branch_id;

	public String detail_question_id;

	public String detail_information_id;

	public String detail_position;

	public long detail_create_time;

	public long detail_update_time;

	/**
	 * A raw Vector filled only by addQuestion.
	 */
	public Vector questions;

	/**
	 * A raw Vector filled only by addInformation.
	 */
	public Vector informations;
	
	
	public Detail(String detail_id_, String detail_flow_branch_id_, String detail_question_id_, String detail_information_id_, String detail_position_, long detail_create_time_, long detail_update_time_) {
		detail_id = detail_id_;
		detail_flow_branch_id = detail_flow_branch_id_;
		detail_question_id = detail_question_id_;
		detail_information_id = detail_information_id_;
		detail_position = detail_position_;
		detail_create_time = detail_create_time_;
		detail_update_time = detail_update_time_;
		
		questions = new Vector();
		informations = new Vector();
		
		debugLog("=========DETAIL MADE detail_id:" + detail_id);

	}

	public void addQuestion(Question q) {
		// The title is read before the add, so a null question throws NullPointerException and is
		// never stored.
		debugLog("addQuestion RECEIVED " + q.question_title);
		questions.add(q);
	}

	public void addInformation(Information i) {
		informations.add(i);
	}
	
	/**
	 * Writes only when Tools.DEBUG is true, under the tag "App".
	 */
	private void debugLog(String s) {
		if (Tools.DEBUG) {
			Log.d("App", "Detail#######" + s);
		}
	}
}
