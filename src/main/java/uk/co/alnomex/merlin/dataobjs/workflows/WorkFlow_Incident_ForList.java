/*
 * Pairs a numeric string id with a branch name, for ordering in a list.
 */
package uk.co.alnomex.merlin.dataobjs.workflows;

public class WorkFlow_Incident_ForList  implements Comparable<WorkFlow_Incident_ForList>{


	public String id;
	public String branchName;

	public WorkFlow_Incident_ForList  (
			  String id
			, String branchName

	        ){

		this.id         = id;
		this.branchName = branchName;

	}

	@Override
	public int compareTo(WorkFlow_Incident_ForList another) {
		// Ids are parsed as ints, so sorting is numeric and descending: "10" comes before "3". A
		// non-numeric id throws NumberFormatException.
		Integer a = Integer.parseInt(id);
		Integer b = Integer.parseInt(another.id);
		return b.compareTo(a);
	}



}
