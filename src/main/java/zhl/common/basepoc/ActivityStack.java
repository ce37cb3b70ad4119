/*
 * Static registry of live AbsBActivity instances, filled and emptied by their onCreate and
 * onDestroy, so finishAll can close them all.
 */
package zhl.common.basepoc;

import java.util.ArrayList;

public class ActivityStack {
	/** 打开的Activity */
	public static final ArrayList<AbsBActivity> activities = new ArrayList<AbsBActivity>();

	public static void register(AbsBActivity a) {
		activities.add(a);
	}

	public static void unregister(AbsBActivity a) {
		activities.remove(a);
	}
	
	public static ArrayList<AbsBActivity> getActivities(){
		return activities;
	}
	public static void finishAll() {
		for(int i = 0 ;i<activities.size();i++){
			// finish only requests closing. Each activity leaves the list later, in onDestroy, so
			// indices stay valid during this loop.
			activities.get(i).finish();
		}
	}

}
