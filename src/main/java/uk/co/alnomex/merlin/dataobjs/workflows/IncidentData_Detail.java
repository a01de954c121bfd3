/*
 * Holds one stored answer record of an incident report as plain public strings. Its fields pair
 * the answer data (answer id, text answer, page, reminder flags, times) with fields that mirror
 * those of Question, such as title, hint, type and calculation formula. The constructor fills
 * every field in one call, isIdentical compares two records field by field, and getDetailString
 * writes each field to the debug log. No field is parsed or validated here, so what the stored
 * text means is left to callers.
 */
package uk.co.alnomex.merlin.dataobjs.workflows;

import android.util.Log;

import uk.co.alnomex.merlin.Common.Tools;

public class IncidentData_Detail{

	/**
	 * Every field is a String, including ids, page number, flags and times, so isIdentical
	 * compares them as exact text: a page number of "5" and one of "05" count as different, and so
	 * do "1" and "true".
	 */
	public String details_id;
	public String details_incident_report_id;
	public String	 details_user_id;
	public String details_question_id;
	public String details_answer_id;
	public String  details_text_answer;
	public String  details_page_number;
	public String  details_child_incident_report;
	public String details_sla_reminder_sent;
	public String  details_smart_notification_sent;
	public String details_create_time;
	public String  details_update_time;
	public String details_incident_report_group_id;
	public String details_title;
	public String details_hint;
	public String details_decision_question;
	public String  details_required;
	public String details_question_type;
	public String  details_hide_from_report_summary;
	public String  details_calculation_type;
	public String details_calculation_formula;
	public String  details_status;

	/**
	 * Arguments are copied into the fields in declaration order, with no conversion or checking.
	 * All twenty-two parameters are Strings passed by position, so two swapped arguments still
	 * compile and are stored in the wrong fields. Callers must keep to this exact order.
	 */
	public IncidentData_Detail(
			  String  details_id
			, String  details_incident_report_id
			, String  details_user_id
			, String  details_question_id
			, String  details_answer_id
			, String  details_text_answer
			, String  details_page_number
			, String  details_child_incident_report
			, String  details_sla_reminder_sent
			, String  details_smart_notification_sent
			, String  details_create_time
			, String  details_update_time
			, String  details_incident_report_group_id
			, String  details_title
			, String  details_hint
			, String  details_decision_question
			, String  details_required
			, String  details_question_type
			, String  details_hide_from_report_summary
			, String  details_calculation_type
			, String  details_calculation_formula
			, String  details_status
	        ){



		this.details_id                       = details_id;
		this.details_incident_report_id       = details_incident_report_id;
		this.details_user_id                  = details_user_id;
		this.details_question_id              = details_question_id;
		this.details_answer_id                = details_answer_id;
		this.details_text_answer              = details_text_answer;
		this.details_page_number              = details_page_number;
		this.details_child_incident_report    = details_child_incident_report;
		this.details_sla_reminder_sent        = details_sla_reminder_sent;
		this.details_smart_notification_sent  = details_smart_notification_sent;
		this.details_create_time              = details_create_time;
		this.details_update_time              = details_update_time;
		this.details_incident_report_group_id = details_incident_report_group_id;
		this.details_title                    = details_title;
		this.details_hint                     = details_hint;
		this.details_decision_question        = details_decision_question;
		this.details_required                 = details_required;
		this.details_question_type            = details_question_type;
		this.details_hide_from_report_summary = details_hide_from_report_summary;
		this.details_calculation_type         = details_calculation_type;
		this.details_calculation_formula      = details_calculation_formula;
		this.details_status                   = details_status;


	}

	/**
	 * Returns true only when all twenty-two fields match by String.equals, which is case-sensitive
	 * and does not trim. A single differing character in details_text_answer, for example, makes
	 * the whole result false.
	 */
	public boolean isIdentical(IncidentData_Detail compareme){
		// Each comparison calls equals on compareme's field, so a null field in compareme throws
		// NullPointerException. A null field in this object alongside a non-null one in compareme
		// simply gives false. Evaluation stops at the first mismatch.
		return compareme.details_id                       .equals(details_id)
		&& compareme.details_incident_report_id       .equals(details_incident_report_id)
		&& compareme.details_user_id                  .equals(details_user_id)
		&& compareme.details_question_id              .equals(details_question_id)
		&& compareme.details_answer_id                .equals(details_answer_id)
		&& compareme.details_text_answer              .equals(details_text_answer)
		&& compareme.details_page_number              .equals(details_page_number)
		&& compareme.details_child_incident_report    .equals(details_child_incident_report)
		&& compareme.details_sla_reminder_sent        .equals(details_sla_reminder_sent)
		&& compareme.details_smart_notification_sent  .equals(details_smart_notification_sent)
		&& compareme.details_create_time              .equals(details_create_time)
		&& compareme.details_update_time              .equals(details_update_time)
		&& compareme.details_incident_report_group_id .equals(details_incident_report_group_id)
		&& compareme.details_title                    .equals(details_title)
		&& compareme.details_hint                     .equals(details_hint)
		&& compareme.details_decision_question        .equals(details_decision_question)
		&& compareme.details_required                 .equals(details_required)
		&& compareme.details_question_type            .equals(details_question_type)
		&& compareme.details_hide_from_report_summary .equals(details_hide_from_report_summary)
		&& compareme.details_calculation_type         .equals(details_calculation_type)
		&& compareme.details_calculation_formula      .equals(details_calculation_formula)
		&& compareme.details_status                   .equals(details_status);
	}

	/**
	 * Sends each field to the debug log as one "name : value" line, in declaration order. Null
	 * fields print as "null". Nothing appears when Tools.DEBUG is false.
	 */
	public String getDetailString(){

		log("details_id                       :" + details_id);
		log("details_incident_report_id       :" + details_incident_report_id);
		log("details_user_id                  :" + details_user_id);
		log("details_question_id              :" + details_question_id);
		log("details_answer_id                :" + details_answer_id);
		log("details_text_answer              :" + details_text_answer);
		log("details_page_number              :" + details_page_number);
		log("details_child_incident_report    :" + details_child_incident_report);
		log("details_sla_reminder_sent        :" + details_sla_reminder_sent);
		log("details_smart_notification_sent  :" + details_smart_notification_sent);
		log("details_create_time              :" + details_create_time);
		log("details_update_time              :" + details_update_time);
		log("details_incident_report_group_id :" + details_incident_report_group_id);
		log("details_title                    :" + details_title);
		log("details_hint                     :" + details_hint);
		log("details_decision_question        :" + details_decision_question);
		log("details_required                 :" + details_required);
		log("details_question_type            :" + details_question_type);
		log("details_hide_from_report_summary :" + details_hide_from_report_summary);
		log("details_calculation_type         :" + details_calculation_type);
		log("details_calculation_formula      :" + details_calculation_formula);
		log("details_status                   :" + details_status);

		// The returned string is always empty; the field values reach only the log output, never
		// the caller.
		return "";

	}

	/**
	 * Logs under the tag "App", with the class name and a run of hashes as the prefix. When
	 * Tools.DEBUG is false nothing is written.
	 */
	private void log(String text){
		if (Tools.DEBUG) Log.d("App", "IncidentData_Detail" + "#######" +text);
	}

}
