package com.jalrotra.fblib.interfaces;

import com.facebook.login.widget.ProfilePictureView;

/**
 * One player on the leaderboard or in the friend list. Entries order by score, so a reversed sort
 * puts the highest score first.
 */
public class ScoreboardEntry implements Comparable<ScoreboardEntry> {
	private String id;
	private String name;
	private int score;
	private MyProfileAvatar avatar;
	private ProfilePictureView profilePictureView;

	public ScoreboardEntry(String id, String name, int score, MyProfileAvatar avatar) {
		this.id = id;
		this.name = name;
		this.score = score;
		this.avatar = avatar;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getScore() {
		return score;
	}

	/**
	 * Keeps the view and shows the avatar's current bitmap in it until the view loads its own.
	 */
	public void setProfilePictureView(ProfilePictureView profilePictureView) {
		this.profilePictureView = profilePictureView;
		profilePictureView.setDefaultProfilePicture(avatar.getBitMap());
	}

	@Override
	public int compareTo(ScoreboardEntry another) {
		return Integer.compare(score, another.score);
	}
}
