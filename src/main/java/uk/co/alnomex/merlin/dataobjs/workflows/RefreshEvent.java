/*
 * Carries one flag that reports whether a refresh succeeded.
 */
package uk.co.alnomex.merlin.dataobjs.workflows;

public class RefreshEvent{

	public boolean sucessful;
	public RefreshEvent(boolean sucessful){
		this.sucessful = sucessful;
	}

}
