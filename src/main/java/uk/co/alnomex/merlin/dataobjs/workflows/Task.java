/*
 * A serializable task record whose identity is taskId alone. Both equals and hashCode use it, so
 * two tasks with the same taskId but different titles are equal and hash alike.
 */
package uk.co.alnomex.merlin.dataobjs.workflows;

import java.util.Date;

public class Task implements java.io.Serializable {

    public Task(String id, long taskId, String role, String category, int type, String title, long time, int late) {
        this.id = id;
        this.taskId = taskId;
        this.role = role;
        this.category = category;
        this.type = type;
        this.title = title;
        this.time = time;
        // Any non-zero int, such as 2 or -1, becomes true; only 0 gives false.
        this.late = late != 0;
    }

    public String id;
	public long taskId;
	public String role;
    public String category;
	public int type;
	public String title;
    public long time;
    public boolean late;

    public String getTime(){
        // time holds seconds, and multiplying by 1000 gives milliseconds: 60 becomes 60000 ms
        // after the epoch.
        return new Date(time*1000).toLocaleString();
    }

    public boolean isScannable(){
        // Any non-zero type counts as scannable.
        return type != 0;
    }

	@Override
	public boolean equals(Object task){
		boolean equal = (task instanceof Task);
		if (equal && task != this){
			Task t = (Task) task;
			if (taskId != t.taskId)equal = false;

		}
		return equal;
	}

    @Override
    public int hashCode(){
        // From taskId, as equals compares taskId alone.
        return (int) (taskId ^ (taskId >>> 32));
    }

}
