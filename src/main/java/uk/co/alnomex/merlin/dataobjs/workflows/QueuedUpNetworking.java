/*
 * Holds a queued JSON payload with its time. The date string is read as milliseconds and turned
 * into a Date through Tools.getDateFromMS, so sorting with compareTo puts the oldest entries
 * first.
 */
package uk.co.alnomex.merlin.dataobjs.workflows;

import android.content.Context;

import java.util.Date;

import uk.co.alnomex.merlin.Common.Tools;

public class QueuedUpNetworking implements Comparable<QueuedUpNetworking>{

	public int networkType = -1;
	public String incident_id;
	public String json;
	public String date;
	public Date myDate;

	public QueuedUpNetworking(String json_, String date_, Context c){
		json = json_;
		date = date_;
		// A non-numeric or null date throws NumberFormatException here, before the object is
		// finished.
		long datelong = Long.parseLong(date);
		myDate = Tools.getDateFromMS(datelong, c);
	}

	@Override
	public int compareTo(QueuedUpNetworking another) {
		return myDate.compareTo(another.myDate);
	}

}
