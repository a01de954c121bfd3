/*
 * Holds one information entry tied to an incident report group: type, title, body, an SOP id and
 * create and update times, all kept as strings. The constructor copies its eight arguments into
 * public fields unchanged, with nothing parsed or checked.
 */
package uk.co.alnomex.merlin.dataobjs.workflows;

import android.util.Log;

import uk.co.alnomex.merlin.Common.Tools;

public class Information{


	public String information_id         ;
	public String information_incident_report_group_id	;
	public String information_type     ;
	public String information_title     ;
	public String information_body     ;
	public String information_sop_id     ;
	public String information_create_time     ;
	public String information_update_time     ;

	public Information(
			  String information_id
			, String information_incident_report_group_id
			, String information_type
			, String information_title
			, String information_body
			, String information_sop_id
			, String information_create_time
			, String information_update_time
	        ){

		this.information_id         = information_id;
		this.information_incident_report_group_id	= information_incident_report_group_id;
		this.information_type		= information_type;
		this.information_title		= information_title;
		this.information_body		= information_body;
		this.information_sop_id		= information_sop_id;
		this.information_create_time		= information_create_time;
		this.information_update_time		= information_update_time;

	}

	/**
	 * Logs under the tag "App", with the class name as the prefix, and only when Tools.DEBUG is
	 * true; this matches the other classes in this package.
	 */
	private void log(String text){
		if (Tools.DEBUG) Log.d("App", "Information" + "#######" +text);
	}

}
