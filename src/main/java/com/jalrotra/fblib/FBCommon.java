/*
 * Helpers for the friends and user data kept by FBPreferences. They test whether one string
 * collection is contained in another, and they turn a stored JSON object whose "data" array holds
 * objects with an "id" field into a list of ids.
 */
package com.jalrotra.fblib;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBCommon {
	/**
	 * Returns true when every element of subset is found in superset, so an empty subset gives
	 * true; each check calls superset.contains.
	 */
	public static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
	    for (String string : subset) {
	        if (!superset.contains(string)) {
	            return false;
	        }
	    }
	    return true;
	}

	/**
	 * Ids keep the array's order and duplicates are kept; a missing "data" or "id" key throws
	 * JSONException.
	 */
	public static ArrayList<String> listFriendsUIDs(JSONObject objJson) throws JSONException
	{
		JSONArray arrayUids = objJson.getJSONArray("data");
		
		ArrayList<String> listUids = new ArrayList<String>();
		
		for (int i = 0; i < arrayUids.length(); i++) {
            JSONObject jObject = arrayUids.getJSONObject(i);
            listUids.add(jObject.getString("id"));
        }
		
		return listUids;
	}
	
	public static ArrayList<String>  listFriendsUIDs(Context mContext)
	{
		ArrayList<String> listFriends = new ArrayList<String>();
		String data = FBPreferences.getListFriends(mContext);
		// If the stored text is missing or unparsable, the exception is printed and the empty list
		// is returned.
		try {
			JSONObject json = new JSONObject(data);
			listFriends = FBCommon.listFriendsUIDs(json);
			
	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return listFriends;
	}
	
	public static String getUIDs(Context mContext)
	{
		return FBPreferences.getUserId(mContext);
		
	}
}
