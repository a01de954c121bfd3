package uk.co.alnomex.merlin.dataobjs.workflows;

public class StringWithId{

	public String string;
	public long id;

	public StringWithId(String string, long id){
		this.string = string;
		this.id = id;
	}

	/**
	 * Returns only the text, so printing or concatenating shows string and not id.
	 */
	public String toString(){
		return string;
	}

}
