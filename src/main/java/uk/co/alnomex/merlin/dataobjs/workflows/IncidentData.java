/*
 * Holds the fields of one incident report as plain ints, including the time fields, and each
 * constructor argument goes to the field of the same name. The details list is not set by the
 * constructor.
 */
package uk.co.alnomex.merlin.dataobjs.workflows;

import java.util.Vector;

public class IncidentData {

	public int id;

	public int parent_report_id;

	public int user_id;

	public int owner_id;

	public int branch_id;

	public int company_id;

	public int incident_id;

	/**
	 * Declared as an int, unlike the String description in Incident.
	 */
	public int brief_description;

	public int incident_report_group_id;

	public int primary_alert_id;

	public int report_status;

	public int return_to_normal;

	public int sent_status;

	public int signoff_status;

	public int tutorial;

	public int locked;

	public int locked_timestamp;

	public int deleted;

	/**
	 * The time fields are ints, unlike the long times in Incident and Detail.
	 */
	public int incident_time;

	public int create_time;

	public int sent_time;

	public int complete_time;

	public int update_time;

	
	
	/**
	 * Stays null after construction until something assigns it.
	 */
	public Vector details;

	public IncidentData(
			int id_,
			int parent_report_id_,
			int user_id_,
			int owner_id_,
			int branch_id_,
			int company_id_,
			int incident_id_,
			int brief_description_,
			int incident_report_group_id_,
			int primary_alert_id_,
			int report_status_,
			int return_to_normal_,
			int sent_status_,
			int signoff_status_,
			int tutorial_,
			int locked_,
			int locked_timestamp_,
			int deleted_,
			int incident_time_,
			int create_time_,
			int sent_time_,
			int complete_time_,
			int update_time_) {
		
		id = id_;
		parent_report_id = parent_report_id_;
		user_id = user_id_;
		owner_id = owner_id_;
		branch_id = branch_id_;
		company_id = company_id_;
		incident_id = incident_id_;
		brief_description = brief_description_;
		incident_report_group_id = incident_report_group_id_;
		primary_alert_id = primary_alert_id_;
		report_status = report_status_;
		return_to_normal = return_to_normal_;
		sent_status = sent_status_;
		signoff_status = signoff_status_;
		tutorial = tutorial_;
		locked = locked_;
		locked_timestamp = locked_timestamp_;
		deleted = deleted_;
		incident_time = incident_time_;
		create_time = create_time_;
		sent_time = sent_time_;
		complete_time = complete_time_;
		update_time = update_time_;

	}

}
