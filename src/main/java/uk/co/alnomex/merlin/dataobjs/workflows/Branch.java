/*
 * Holds one branch record with its id, its incident id and string fields as given. It collects
 * Detail objects in insertion order through addDetail into a list that starts empty.
 */
package uk.co.alnomex.merlin.dataobjs.workflows;

import android.util.Log;

import java.util.Vector;

import uk.co.alnomex.merlin.Common.Tools;

public class Branch {

	public int branch_id;

	public int branch_incident_id;

	public String branch_title;

	/**
	 * The start, end, loop and auto-send flags are kept as strings, not parsed into booleans.
	 */
	public String branch_is_start;

	public String branch_is_end;

	public String branch_loop;

	public String branch_auto_send;

	public String branch_position;

	public String branch_create_time;

	public String branch_update_time;
	
	/**
	 * A raw Vector, so nothing checks the element type here; addDetail only ever adds Detail
	 * objects. Vector methods are synchronized.
	 */
	public Vector details;

	public Branch(int branch_id_, int branch_incident_id_, String branch_title_, String branch_is_start_, String branch_is_end_, String branch_loop_, String branch_auto_send_, String branch_position_,
			String branch_create_time_, String branch_update_time_) {
		
		branch_id = branch_id_;
		branch_incident_id = branch_incident_id_;
		branch_title = branch_title_;
		branch_is_start = branch_is_start_;
		branch_is_end = branch_is_end_;
		branch_loop = branch_loop_;
		branch_auto_send = branch_auto_send_;
		branch_position = branch_position_;
		branch_create_time = branch_create_time_;
		branch_update_time = branch_update_time_;
		
		details = new Vector();

	}
	
	public void addDetail(Detail d) {
		details.add(d);
	}
	
	/**
	 * Writes only when Tools.DEBUG is true.
	 */
	private void debugLog(String s) {
		if (Tools.DEBUG) {
			Log.d("App", "Branch#######" + s);
		}
	}
}
