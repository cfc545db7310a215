/*
 * Contract for a social-network layer: login state, user id and friend ids, plus login, logout,
 * score posting, wall posts, invites and scoreboard fetches. Each action takes four Runnables for
 * start, error, cancel and completion, so outcomes reach the caller through callbacks instead of
 * return values.
 */
package com.jalrotra.fblib.interfaces;

import android.graphics.Bitmap;

import java.util.ArrayList;

public interface IFaceAPI {
	
	public boolean isLoggedin();
	public String getUserId();
	
	public void login(Runnable onStart, Runnable onError, Runnable onCancel, Runnable onComplete);
	public void logout(Runnable onStart, Runnable onError, Runnable onCancel, Runnable onComplete);
	
	/**
	 * The meaning of typeConnect is left to the implementation.
	 */
	public void connectToFace(Runnable onStart, Runnable onError, Runnable onCancel, Runnable onComplete, int typeConnect);
	
	public ArrayList<String> getFriendsUid();
	
	public void postScoreToFace(int score, Runnable onStart, Runnable onError, Runnable onCancel, Runnable onComplete);

	/**
	 * Unlike postToWall, this takes no message text; postToWall receives the text to post as its
	 * first argument.
	 */
	public void postWallDialog(String slogan, String description, String iconLink, String downloadLink, Runnable onStart, Runnable onError, Runnable onCancel, Runnable onComplete);
	public void postToWall(String message, String slogan, String description, String iconLink, String downloadLink, Runnable onStart, Runnable onError, Runnable onCancel, Runnable onComplete);
	public void postImageToWall(Bitmap screenshot, Runnable onStart, Runnable onError, Runnable onCancel, Runnable onComplete);
	
	public void inviteFriends(String slogan, String iconLink, String downloadLink, Runnable onStart, Runnable onError, Runnable onCancel, Runnable onComplete);

	public void fetchScoreboard(Runnable onStart, Runnable onError, Runnable onCancel, Runnable onComplete);
}
