package com.jalrotra.fblib.interfaces;

import com.facebook.AccessToken;

/**
 * Callback for access token changes.
 */
public interface IAccessTokenTracker {
	 /**
     * Called when the access token changes or becomes invalid.
     *
     * @param oldAccessToken The previous access token.
     * @param currentAccessToken The new access token.
     */
	void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);
}
