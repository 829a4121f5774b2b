/*
 * Maps command strings to activity classes so callers can test a command with contains and fetch
 * its class with getActivityClass. The map is static and filled by the constructor, and
 * getInstance builds one instance on the first call and returns that same instance afterward.
 */
package com.torrinor.ztaobao;

import java.util.HashMap;

public class ActivityManageHelp {
	
	private static final HashMap<String, Class> ACTIVITY_CLASS = new HashMap<String, Class>();
	
	public ActivityManageHelp(){
		ACTIVITY_CLASS.put("ZMainGridView22", ZMainGridView22.class);
		ACTIVITY_CLASS.put("ZMainGridView23", ZMainGridView23.class);
		ACTIVITY_CLASS.put("CollectActivity", CollectActivity.class);
		ACTIVITY_CLASS.put("CenterActivity", CenterActivity.class);
		ACTIVITY_CLASS.put("SearchActivity", SearchActivity.class);
		ACTIVITY_CLASS.put("MoreActivity", MoreActivity.class);
	}
	
	private static ActivityManageHelp instance;

	public static ActivityManageHelp getInstance() {
		ActivityManageHelp activityHelp = (instance == null) ?  new ActivityManageHelp() : instance;
		instance = activityHelp;
		return activityHelp;
	}
	
	/**
	 * Gives null for a command that was never put in the map.
	 */
	public Class getActivityClass(String command) {
		return ACTIVITY_CLASS.get(command);
	}
	
	public boolean contains(String command) {
		return ACTIVITY_CLASS.containsKey(command);
	}
}
