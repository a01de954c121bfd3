/*
 * Pairs a Question with a page number and a raw string value.
 */
package uk.co.alnomex.merlin.dataobjs.workflows;

public class LostRecoveredDetailHolder{

	public int page = -1;
	public Question q;
	public String value;

	public LostRecoveredDetailHolder(int page, Question q, String value){

		this.page = page;
		this.q = q;
		this.value = value;

	}

	/**
	 * Throws NumberFormatException if value is null or not a plain integer, for example "12.5".
	 */
	public int getValueAsInteger(){
		return Integer.parseInt(value);
	}

}
