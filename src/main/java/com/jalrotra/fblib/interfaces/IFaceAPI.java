package com.jalrotra.fblib.interfaces;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Each action takes four callbacks; where an implementation runs them is not fixed here.
 */
public interface IFaceAPI {
	
	public boolean isLoggedin();
	public String getUserId();
	
	public void login(Runnable onSuccess, Runnable onError, Runnable onCancel, Runnable onStarted);
	public void logout(Runnable onSuccess, Runnable onError, Runnable onCancel, Runnable onStarted);
	
	/**
	 * The meaning of connectType is left to the implementation.
	 */
	public void connectToFace(Runnable onSuccess, Runnable onError, Runnable onCancel, Runnable onStarted, int connectType);
	
	/**
	 * Implementations can return these from the friend list stored in FBPreferences.
	 */
	public ArrayList<String> getFriendsUid();
	
	public void postScoreToFace(int score, Runnable onSuccess, Runnable onError, Runnable onCancel, Runnable onStarted);

	public void postWallDialog(final String linkUrl, String linkPicture, String title, String msg, Runnable onSuccess, Runnable onError, Runnable onCancel, Runnable onStarted);
	public void postToWall(String message, String link, String picture, String name, String caption, Runnable onSuccess, Runnable onError, Runnable onCancel, Runnable onStarted);
	/**
	 * Callers keep ownership of the bitmap.
	 */
	public void postImageToWall(Bitmap image, Runnable onSuccess, Runnable onError, Runnable onCancel, Runnable onStarted);
	
	/**
	 * Invites friends with an app link and a preview image.
	 */
	public void inviteFriends(String appLinkUrl, String previewImageUrl, String mes, Runnable onSuccess, Runnable onError, Runnable onCancel, Runnable onStarted);

	public void fetchScoreboard(Runnable onSuccess, Runnable onError, Runnable onCancel, Runnable onStarted);
}
