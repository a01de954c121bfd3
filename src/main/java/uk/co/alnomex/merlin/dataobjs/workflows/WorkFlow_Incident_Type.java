/*
 * Holds one incident type definition taken from its constructor arguments, plus two growable
 * lists. The mappings list is filled through addMapping and the branches list through addBranch.
 * Both lists are created in the constructor, so the add methods can be called right after
 * construction and keep items in call order. Most fields are public; incident_report_group_id has
 * package access, so only classes in this package can read it directly.
 */
package uk.co.alnomex.merlin.dataobjs.workflows;

import android.util.Log;

import java.util.Vector;

import uk.co.alnomex.merlin.Common.Tools;

public class WorkFlow_Incident_Type{


	public int id         ;
	public int companyId	;
	int incident_report_group_id	;
	public String title      ;
	public String introduction     ;
	public String brief_description_template     ;
	/**
	 * primary_alert and enable_return_to_normal are stored as plain ints, not booleans, and this
	 * class gives no meaning to their values.
	 */
	public int primary_alert ;
	public String primary_alert_message_type	          ;
	public int incident_category_id        ;
	public String icon            ;
	public String sla_notification_period              ;
	public int enable_return_to_normal         ;
	public int position         ;
	public int status           ;
	public String create_time           ;
	public String update_time           ;
	public String list_table_question_id;

	/**
	 * Raw Vectors with no duplicate check, so adding the same Mapping twice stores it twice.
	 */
	public Vector mappings;
	public Vector branches;

	public WorkFlow_Incident_Type (
			  int id
			, int companyId
			, int incident_report_group_id
			, String title
			, String introduction
			, String brief_description_template
			, int primary_alert
			, String primary_alert_message_type
			, int incident_category_id
			, String icon
			, String sla_notification_period
			, int enable_return_to_normal
			, int position
			, int status
			, String create_time
			, String update_time
			, String list_table_question_id

	        ){

		this.id         = id;
		this.companyId         = companyId;
		this.incident_report_group_id = incident_report_group_id;
		this.title = title;
		this.introduction = introduction;
		this.brief_description_template = brief_description_template;
		this.primary_alert         = primary_alert        ;
		this.primary_alert_message_type = primary_alert_message_type;
		this.incident_category_id         = incident_category_id ;
		this.icon                        = icon;
		this.sla_notification_period     = sla_notification_period            ;
		this.enable_return_to_normal     = enable_return_to_normal        ;
		this.position              = position     ;
		this.status                = status       ;
		this.create_time           = create_time  ;
		this.update_time           = update_time  ;
		this.list_table_question_id           = list_table_question_id  ;

		// The message is logged before the lists are created, and only when Tools.DEBUG is true.
		log("WorkFlow_Incident_Type made!");

		this.mappings = new Vector();
		this.branches = new Vector();

	}

	public void addMapping(Mapping m){
		mappings.add(m);
	}

	public void addBranch(Branch b){
		branches.add(b);
	}

	/**
	 * Logs under the tag "App" with the class name as the prefix, and does nothing when
	 * Tools.DEBUG is false.
	 */
	private void log(String text){
		if (Tools.DEBUG) Log.d("App", "WorkFlow_Incident_Type" + "#######" +text);
	}

}
