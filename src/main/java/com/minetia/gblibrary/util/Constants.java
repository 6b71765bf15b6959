/*
 * Holds shared names, flags, a retry count and a server address used across the library, plus one
 * lazily created static list.
 */
package com.minetia.gblibrary.util;

import java.util.ArrayList;

public class Constants {

public static final String NEED_CHECK_UPGRADE_APP_ACTIVITY_NAME = ".MainActivity";
	
	public static final boolean  IS_CUSTOM_DIALOG = false;
	
	public static final String NEED_RATE_ACTIVITY_NAME = ".MainActivity";
			
			
	public static final String NEED_GCM_ACTIVITY_NAME = ".MainActivity";
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String GCM_MESSAGE_ACTION = "GCM_MESSAGE";
	public static final String SUCCESS = "success";
	public static final String CONNECTION_ERROR = "connection-error";
	
	public static final int HTTP_RETRY_TIMES = 3;


	public static final String SERVER_URL = "https://api.example:443/member/client/";
	
	static ArrayList<String> list;
	/**
	 * Creates the list on the first call and returns that same instance afterwards, so all callers
	 * add to and read one shared list.
	 */
	public static ArrayList<String> getList(){
		if(list==null){
			list = new ArrayList<String>();
		}
		return list;
		
	}
	
	public static final String UPDATE_MESSGAE = "updateMessage";
}
