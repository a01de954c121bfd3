/*
 * Holds one incident with integer ids and flags, plus times that getCreateTime treats as seconds.
 * Equality and hashing both use only id. getType turns the numeric type into text by searching the
 * shared App.types list.
 */
package uk.co.alnomex.merlin.dataobjs.workflows;

import java.util.Date;

import uk.co.alnomex.merlin.App;

public class Incident {

	public int id, companyId, userId, branchId;
	
	public String user;
	
	public int shift, type;

	public String description;
	
	/**
	 * createTime is read as seconds by getCreateTime.
	 */
	public long occuranceTime, updateTime, createTime;

	public int normal, report, linked;

	public String additional;
	
	/**
	 * The constructor takes createTime before updateTime, the reverse of the field declaration
	 * order.
	 */
	public Incident(
			int id,
			int companyId, 
			int userId,
			int branchId,
			String user,
			int shift,
			int type,
			String description,
			long occuranceTime,
			long createTime,
			long updateTime,
			int normal,
			int report,
			int linked,
			String additional
	) {
		this.id = id;
		this.companyId = companyId;
		this.userId = userId;
		this.branchId = branchId;
		this.user = user;
		this.shift = shift;
		this.type = type;
		this.description = description;
		this.occuranceTime = occuranceTime;
		this.updateTime = updateTime;
		this.createTime = createTime;
		this.normal = normal;
		this.report = report;
		this.linked = linked;
		this.additional = additional;
	}

	@Override
	public String toString() {
		return getCreateTime()+" "+getType();
	}
	
	public String getType() {
		// A linear search where the first entry with a matching id wins. It returns null when no
		// entry matches.
		for (StringWithId i : App.types)
			if (type == i.id) return i.string;
		return null;
	}
	
	public String getCreateTime() {
		// Seconds become milliseconds; for example, 1000 becomes 1000000 ms. The deprecated
		// toLocaleString formats with the device's default locale and time zone.
		return new Date(createTime*1000).toLocaleString();
	}
	
	@Override
	public boolean equals(Object obj) {
		// Two incidents with the same id are equal even if every other field differs. This matches
		// hashCode, which returns id.
		return obj instanceof Incident
				&& (obj == this || id == ((Incident) obj).id);
	}
	
	@Override
	public int hashCode() {
		return id;
	}
}
