/*
 * Holds the profile picture bitmap for one profile id. The constructor sets a blank placeholder at
 * once and starts an asynchronous download through the SDK's ImageDownloader. Only the response to
 * the latest request can replace the bitmap. Each replacement recycles the previous bitmap, and
 * dispose recycles the last one.
 */
package com.jalrotra.fblib.interfaces;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.LoggingBehavior;
import com.facebook.internal.ImageDownloader;
import com.facebook.internal.ImageRequest;
import com.facebook.internal.ImageResponse;
import com.facebook.internal.Logger;
import com.jalrotra.fblib.R;

import java.util.Random;

public class MyProfileAvatar {
	private Bitmap bitmap = null;
	private String profileId;
	private OnErrorListener onErrorListener;
	
	private int queryWidth;
	private int queryHeight;
	
	
	/**
	 * Compared by identity in processResponse so that stale responses are dropped; it is null once
	 * the current request has completed.
	 */
	private ImageRequest lastRequest = null;
	
	private AlertDialog dialog = null;
	
	private Activity act;
	
	private boolean isChange = false;

	public MyProfileAvatar(Activity mActivity,String profileId, int queryWidth, int queryHeight) {
		super();
		this.profileId = profileId;
		this.queryWidth = queryWidth;
		this.queryHeight = queryHeight;
		this.act = mActivity;
		Random random = new Random();
		// rint is in 0..99, so each placeholder is picked about half the time: below 50 gives the
		// square, otherwise the portrait.
		int rint = random.nextInt(100);
		int resId  = R.drawable.com_facebook_profile_picture_blank_square;
		if (rint < 50)
		resId = R.drawable.com_facebook_profile_picture_blank_square;
			else
				resId = R.drawable.com_facebook_profile_picture_blank_portrait;
		setImageBitmap(BitmapFactory.decodeResource(mActivity.getResources(), resId));
		downLoad(true);
	}

	private void downLoad(boolean allowCachedResponse) {
		Uri uri = ImageRequest.getProfilePictureUri(profileId,
				queryWidth, queryHeight);

		ImageRequest request = new ImageRequest.Builder(act, uri)
				.setAllowCachedRedirects(allowCachedResponse).setCallerTag(this)
				.setCallback(new ImageRequest.Callback() {
					@Override
					public void onCompleted(ImageResponse response) {
						Log.e("callback", "downloaded");
						processResponse(response);
					}
				}).build();
		
		// The previous request is cancelled and lastRequest is replaced, so a late callback from
		// the old request fails the identity check in processResponse.
		if (lastRequest != null) {
	        ImageDownloader.cancelRequest(lastRequest);
	    }
		
		lastRequest = request;
		ImageDownloader.downloadAsync(request);
	}

	private void processResponse(ImageResponse response) {
		if (response.getRequest() == lastRequest) {
            lastRequest = null;
            Bitmap responseImage = response.getBitmap();
            Exception error = response.getError();
            // An error goes to the listener when one is set, otherwise to the SDK logger; in both
            // cases the current bitmap stays.
            if (error != null) {
                if (onErrorListener != null) {
                    onErrorListener.onError(new FacebookException("Error in downloading profile picture for profileId: " + profileId, error));
                } else {
                    Logger.log(LoggingBehavior.REQUESTS, Log.ERROR, MyProfileAvatar.class.getSimpleName(), error.toString());
                }
            } else if (responseImage != null) {
                setImageBitmap(responseImage);
            }
        }
		
	}

	private void setImageBitmap(Bitmap imageBitmap) {
		// Recycling frees the old pixels, so a bitmap obtained earlier from getBitMap can no
		// longer be drawn.
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		bitmap = imageBitmap;
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	public Bitmap getBitMap(){
		return bitmap;
	}
	
	public void dispose(){
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
	
	public interface OnErrorListener {
        void onError(FacebookException error);
    }
}
