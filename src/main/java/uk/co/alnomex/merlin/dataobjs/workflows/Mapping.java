/*
 * Holds one mapping row that links an incident, a question and an answer to a related incident and
 * a flow branch. Every id is an int except related_incident_id, which is stored as a String
 * without any conversion.
 */
package uk.co.alnomex.merlin.dataobjs.workflows;

import android.util.Log;

import uk.co.alnomex.merlin.Common.Tools;

public class Mapping{


	public int mapping_id       ;
	public int incident_id      ;
	public int question_id      ;
	public int answer_id        ;
	public String related_incident_id     ;
	public int flow_branch_id   ;

	public Mapping(
			  int mapping_id
			, int incident_id
			, int question_id
			, int answer_id
			, String related_incident_id
			, int flow_branch_id
	        ){

		this.mapping_id       = mapping_id       ;
		this.incident_id      = incident_id      ;
		this.question_id      = question_id      ;
		this.answer_id        = answer_id        ;
		this.related_incident_id     = related_incident_id     ;
		this.flow_branch_id   = flow_branch_id   ;

	}

	private void log(String text){
		if (Tools.DEBUG) Log.d("App", "Mapping" + "#######" +text);
	}

}
