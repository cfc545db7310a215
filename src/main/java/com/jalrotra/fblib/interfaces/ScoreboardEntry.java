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
	 * Keeps the view and gives it the avatar's bitmap as its default picture. The view scales that
	 * picture to its own size, so it is handed over once the view is attached: set on a view with
	 * no size yet, it makes the view's setProfileId fail.
	 */
	public void setProfilePictureView(final ProfilePictureView profilePictureView) {
		this.profilePictureView = profilePictureView;
		// The avatar field is read when the posted Runnable runs, not when this method is called.
		profilePictureView.post(new Runnable() {
			public void run() {
				profilePictureView.setDefaultProfilePicture(avatar.getBitMap());
			}
		});
	}

	@Override
	public int compareTo(ScoreboardEntry another) {
		// Sorts ascending by score. Integer.compare cannot overflow, unlike score - another.score
		// when the scores are far apart and of opposite sign.
		return Integer.compare(score, another.score);
	}
}
