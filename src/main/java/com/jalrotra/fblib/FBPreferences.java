/*
 * Reads and writes the login state, user id and cached friends JSON in one SharedPreferences file
 * named after the app package. Each setter commits before returning, and each getter falls back to
 * logout or the empty string when its key is unset.
 */
package com.jalrotra.fblib;

import android.content.Context;
import android.content.SharedPreferences;

public class FBPreferences {
	/**
	 * Values stored under statusFbAcc; logout is also the value returned when nothing was saved.
	 */
	public final static int logout = 0;
	public final static int login = 1;

	public final static String userIdAcc = "FBHBLabUserID";
	public final static String statusFbAcc = "FBHBlabStt";
	public final static String listFriends = "FBHBLabListFriends";
	
	
	public static SharedPreferences getSharepreferences(Context mContext)
	{
		// Mode 0 is private to this app, and every method here goes through this call, so all keys
		// share one file.
		return mContext.getSharedPreferences(mContext.getPackageName(), 0);
	}

	public static void setStatusAcc(Context mContext, int accStt) {
		SharedPreferences sharePre = getSharepreferences(mContext);
		SharedPreferences.Editor edit = sharePre.edit();
		edit.putInt(statusFbAcc, accStt);
		// commit writes synchronously, so a read right after this sees the new value.
		edit.commit();

	}

	public static int getStatusAcc(Context mContext) {
		return getSharepreferences(mContext).getInt(statusFbAcc, logout);
	}
	
	public static String getUserId(Context mContext)
	{
		return getSharepreferences(mContext).getString(userIdAcc, "");
	}
	
	public static void setUserId(Context mContext, String userId)
	{
		SharedPreferences sharePre = getSharepreferences(mContext);
		sharePre.edit().putString(userIdAcc, userId).commit();
	}
	
	public static String getListFriends(Context mContext)
	{
		return getSharepreferences(mContext).getString(listFriends, "");
	}
	

	public static void setListFriends(Context mContext, String listFriendString)
	{
		SharedPreferences sharePre = getSharepreferences(mContext);
		SharedPreferences.Editor edit = sharePre.edit();
		edit.putString(listFriends, listFriendString);
		edit.commit();
	}

	/**
	 * Writes any key into the same file, so a key equal to one of the three above overwrites that
	 * value.
	 */
	public static void setString(Context mContext, String key, String value)
	{
		SharedPreferences sharePre = getSharepreferences(mContext);
		SharedPreferences.Editor edit = sharePre.edit();
		edit.putString(key, value);
		edit.commit();
	}
}
