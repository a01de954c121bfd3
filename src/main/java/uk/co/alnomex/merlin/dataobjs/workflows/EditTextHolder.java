/*
 * Pairs an EditText with the question string it answers, so both can be handled together.
 */
package uk.co.alnomex.merlin.dataobjs.workflows;

import android.widget.EditText;

public class EditTextHolder {


	public EditText myEt;
	public String myQuestion;


	public EditTextHolder(EditText myEt_, String myQuestion_) {
		myEt = myEt_;
		myQuestion = myQuestion_;
	}



}
