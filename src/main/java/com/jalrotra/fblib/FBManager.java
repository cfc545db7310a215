/*
 * Wraps the Facebook Android SDK for a game: login and logout, link and photo sharing, score
 * posting and leaderboard fetching, sending and receiving game requests, and inflating views that
 * list scores, request actions and received requests. Each public operation stores four listener
 * Runnables through setAction, records an action code in typeLogin and runs onStart. It then
 * either acts at once or starts an SDK login, whose callback reaches handleAfterLoggingIn and
 * dispatches on typeLogin. Sent requests are saved per recipient as JSON in the "pendingRequests"
 * preference, joined by "|". onResume reloads them and getRequestInfo polls them, running
 * handleonSender entries for those the Graph API reports with error 100. The host activity has to
 * forward onActivityResult, onResume and onDestroy, and the listener fields are shared, so a newer
 * action replaces the listeners of one still in flight.
 */
package com.jalrotra.fblib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.ProfilePictureView;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.jalrotra.fblib.interfaces.IAccessTokenTracker;
import com.jalrotra.fblib.interfaces.IFaceAPI;
import com.jalrotra.fblib.interfaces.MyProfileAvatar;
import com.jalrotra.fblib.interfaces.ScoreboardEntry;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IFaceAPI over one Activity. The action code, listeners, content fields and request
 * maps are instance state read by asynchronous SDK callbacks, so an operation's inputs must be
 * stored before its login or Graph request is started.
 */
public class FBManager implements IFaceAPI
{
	/* contains a list of all valid action types */
	public static final int GET_INFO_TYPE = 0;
	/**
	 * These codes are stored in typeLogin and chosen in handleAfterLoggingIn once a login
	 * succeeds. connectToFace maps GET_INFO_TYPE, GET_MY_PROFILE_TYPE and
	 * GET_OBJECT_FROM_OPEN_GRAPH to read permissions, and the two delete codes to publish
	 * permissions. The negative codes are set only by this class's own flows.
	 */
	public static final int SHARE_BY_DIALOG_TYPE = 1;
	public static final int SHARE_NOT_DIALOG_TYPE = 2;
	/**
	 * handleAfterLoggingIn has no work for this code and goes straight to complete().
	 */
	public static final int MESSAGE_TYPE = 3;
	public static final int CHANLLENGE_TYPE = 4;
	public static final int INVITE_TYPE = 5;
	public static final int POST_PHOTO_TYPE = 6;
	public static final int FETCH_SCORE_BOARD_TYPE = 7;
	public static final int POST_SCORE_TYPE = 8;
	public static final int DELETE_REQUEST_TYPE = -1;
	public static final int GET_MY_PROFILE_TYPE = -2;
	public static final int GET_OBJECT_FROM_OPEN_GRAPH = -3;
	public static final int DELETE_REQUESTS_TYPE = -4;
	
	/**
	 * The action waiting on the next successful login. It starts as GET_INFO_TYPE, so a login that
	 * no action method set up leads into getRequestInfo(target).
	 */
	private int typeLogin = GET_INFO_TYPE;
	
	/*-----login properties-----*/
	private CallbackManager callbackManager;
	/**
	 * Rebuilt by each share method and registered with callbackManager, so its result only arrives
	 * once onActivityResult is forwarded.
	 */
	private ShareDialog shareDialog;
	private MessageDialog messageDialog;
	private AppInviteDialog appInviteDialog;

	private GameRequestDialog gameRequestDialog;
	/**
	 * Kept so that, after a publish login, the POST_PHOTO_TYPE branch of handleAfterLoggingIn can
	 * share the same image that postImageToWall received.
	 */
	private Bitmap bitmap;
	
	/*-----datas of player-----*/
	private AccessTokenTracker accessTokenTracker;
	/**
	 * Optional listener, called after the login status has been written to preferences, so it sees
	 * the updated value.
	 */
	private IAccessTokenTracker onAccessTokenTracker;
	
	/*-----activity manager----*/
	private Activity act;
	/**
	 * Filled by getProfile from the "me" response. onResume takes a null userID to mean the
	 * profile has not been loaded in this instance yet.
	 */
	private String userName, userID;
	/**
	 * Avatar for the player, built with 256 by 256 pixels once getProfile has the id.
	 */
	private MyProfileAvatar userAvatar;
	
	/*-----life cycle properties----*/
	private String shareGameLink;
	private String shareGameName;
	/**
	 * Data URI of the launching intent, read again on every onResume. handleAfterLoggingIn reuses
	 * it for GET_INFO_TYPE.
	 */
	private Uri target;
	
	/*-----identity properties----*/
	private String appID;

	/*-----request properties----*/
	private String request_ID = "";
	/**
	 * Together with request_ID, holds a deleteRequest call that had to log in first.
	 * DELETE_REQUEST_TYPE replays it once the login succeeds.
	 */
	private Runnable saveDone;
	
	/*-----listener properties----*/
	private Runnable onStart;
	/**
	 * The listeners are set together by setAction and run through start, complete, cancel and
	 * error. Each is skipped when null.
	 */
	private Runnable onComplete;
	private Runnable onCancel;
	private Runnable onError;
	
	/*-----logic properties-----*/
	private boolean handleInFirstgame = false;
	/**
	 * True while onResume's first-launch flow is waiting on login, profile or request batches. It
	 * is cleared by the request batch callback, by a profile or login error, or at once when no
	 * login is stored.
	 */
	public boolean isHandlingFirstTime()
	{
		return handleInFirstgame;
	}
	
	/*-----content share properties-----*/
	private String imageUrl;
	/**
	 * Link share content. postToWall and postWallDialog set these fields, and getLinkContent reads
	 * them.
	 */
	private String contentUrl;
	private String contentTitle;
	private String contentDescription;
	
	/*-----message receipt properties-----*/
	private ArrayList<Runnable> handleonReceiver;
	/**
	 * Indexed by the "type" stored with each sent request (0 invite, 1 ask, 2 gift, 3 turn).
	 * handleonReceiver is indexed the same way by a received request's "data" field.
	 */
	private ArrayList<Runnable> handleonSender;
	/**
	 * Labels such as "from a friend", added when a sent invitation (type 0) is found handled by
	 * its recipient.
	 */
	private ArrayList<String> acceptedInvitations;
	
	/* data structure to store requests on the source end;
	   the requests still pending after a check are saved as json
	   in preferences and loaded again in onResume */
	private HashMap<String, JSONObject> requestsOnSender;
	
	/*
	 * data structure holds requests received but not yet processed,
	 * keyed by request id.
	 * - when a request is processed, it will be removed from the structure.
	 *
	 * assumption : the data structure will be manipulated on the single thread
	 * 	so no lock is needed.
	 * 
	 */
 	private HashMap<String, JSONObject> requests;
 	
 	/*
 	 * request currently processing
 	 */
 	private ArrayList<JSONObject> processingRequests;
 	private ArrayList<JSONObject> processedRequests;
 	
 	/*
 	 * data holds on leaderboard
 	 */
 	private ArrayList<ScoreboardEntry> leaderboards = new ArrayList<ScoreboardEntry>();
 	
 	/*
 	 * data holds on my friends
 	 */
 	private HashMap<String, ScoreboardEntry> friends = new HashMap<String, ScoreboardEntry>();
	
 	/**
 	 * Held for POST_SCORE_TYPE, because postScoreToFace always logs in before postScore can send
 	 * it.
 	 */
 	private int score;
 	
 	/**
 	 * Instance field initializers, including the login callback field, run before this body, so
 	 * callback is already set when it is registered below.
 	 */
 	public FBManager(Activity act, String appID)
	{
			this.act = act;
			this.appID = appID;
			
			/* initialize Facebook SDK */
			FacebookSdk.sdkInitialize(this.act);
			// Every dialog and the LoginManager share this one CallbackManager. onActivityResult
			// feeds it, and it routes the results to the registered callbacks.
			callbackManager = CallbackManager.Factory.create();
			LoginManager.getInstance().registerCallback(callbackManager, callback);
			
			/*initlize message callback structure */
			handleonSender = new ArrayList<Runnable>();
			handleonReceiver = new ArrayList<Runnable>();
			// Sender requests loaded by onResume are keyed by request id and recipient id.
			requestsOnSender = new HashMap<String, JSONObject>();
			
			/*initlize accepted invitation sder for processing*/
			acceptedInvitations = new ArrayList<String>();
			
			// Keeps the stored login status in step with the SDK token and forwards each change to
			// onAccessTokenTracker. onDestroy stops it.
			accessTokenTracker = new AccessTokenTracker()
			{
				@Override
				protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
						AccessToken currentAccessToken)
				{
					// Logs whose tokens these are, never the token strings.
					Log.e("change", (oldAccessToken == null ? "null" : oldAccessToken.getUserId()) + " "
							+ ((currentAccessToken == null ? "null" : currentAccessToken.getUserId())));
					// Keeps the stored status (login or logout) in step with the SDK
					// token, so isLoggedin() tracks token changes made outside this class.
					if(currentAccessToken != null)
					{
						/* whenever user logged in */
						FBPreferences.setStatusAcc(FBManager.this.act, FBPreferences.login);
					}
					else
					{
						/* whenever user logged out */
						FBPreferences.setStatusAcc(FBManager.this.act, FBPreferences.logout);
					}
					
					// The external tracker is optional and may be set at any time through
					// setAccessTokenTracker.
					if(onAccessTokenTracker != null)
						onAccessTokenTracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
				}
			};
			
			/*---initializing message properties---*/
			requests = new HashMap<String, JSONObject>();
		 	// processingRequests holds the received requests still to be accepted, in arrival
		 	// order, while requests maps the same objects by their Graph id.
		 	processingRequests = new ArrayList<JSONObject>();
		 	processedRequests = new ArrayList<JSONObject>();
	}
 	
 	/**
 	 * Replaces the whole list. Position i must hold the action for received requests whose data is
 	 * "i", matching the codes "0" to "3" set by sendInvite, askFor, sendGift and sendTurn.
 	 */
 	public void setHandleonReceiver(ArrayList<Runnable> handles)
 	{
 		this.handleonReceiver = handles;
 	}
 	
 	/**
 	 * Replaces the whole list. Position i runs when a sent request of type i is found handled by
 	 * its recipient in getRequestInfo.
 	 */
 	public void setHandleonSender(ArrayList<Runnable> handles)
 	{
 		this.handleonSender = handles;
 	}
 	
 	
	public void onCreate(Bundle savedInstanceState)
	{
	}

	/**
	 * Must be called from the host activity's onActivityResult, or no login, share or game-request
	 * callback of this class will run.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public void onPause()
	{

	}

	/**
	 * Reloads pending sender requests, then decides whether a login, a profile fetch or nothing
	 * must come before getRequestInfo. A deep link (target not null) logs in even when no login
	 * was stored, while a plain launch does nothing in that case. Nothing runs when the profile is
	 * already known.
	 */
	public void onResume()
	{	
		/*-------load the requests sent by this player that are still pending-------*/
		target = act.getIntent().getData();
		
		/*fetch the request object and process them*/
		SharedPreferences preferences = FBPreferences.getSharepreferences(act);
		/*load any request on sender to process*/
		
 		String message = preferences.getString("pendingRequests", "");
 	    // An empty preference means no requests are pending. getRequestInfo writes "" after every
 	    // pending entry has been resolved.
 	    if(!"".equals(message))
 	    {
 	    	// The pipe is escaped because split takes a regular expression. Each piece is one JSON
 	    	// object written by a game-request callback or saved back by getRequestInfo.
 	    	String[] entries = message.split("\\|");
 	    	 for(int i = 0; i < entries.length; i++)
 	    	 {
 	    		 JSONObject item = null;
 	    		 try
 	    		 {
 	    			// A piece that fails to parse leaves item null.
 	    			item = new JSONObject(entries[i]);
 	    			Log.e("parse", item.toString());
 	    		 }
 	    		 catch (JSONException e1)
 	    		 {
 	    			Log.e("parse", e1.getMessage() + "");
 	    		 }
 	    		 
 	    		try
				{
 	    			Log.e("parse", "id " + item.getString("request_id") + "_" + item.getString("id"));
					// The key joins request id and recipient id. For example, request "123" sent
					// to user "456" gives "123_456", which getRequestInfo then uses as the Graph
					// path to poll.
					requestsOnSender.put(item.getString("request_id") + 
							"_" + item.getString("id"), item);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
	    	 }
 	     
 	    }
 	    else 
 	    {
 	    	Log.e("parse", "string empty");
 	    }
		
		// Reset on every resume. The branches below set it again only when a first-launch flow
		// actually starts.
		handleInFirstgame = false;
		
		// Deep-link launch: the request ids in the URI can only be resolved with a token and the
		// player's id, so login and profile come first when userID is still null.
		if(target != null) //player is opening the game thru a share thru URL (deep linking)
		{
			/*
			 * handle any processing when user opens the game via URL
			 * scenarios:
			 * 0) user not logged in at all: open the game then logged 
			 * 1) user logged in first, then open the game
			 * 2) open the game while user has still been logged in
			 */
			if(this.getUserId() == null)
			{
				//get information of target account
				handleInFirstgame = true;
				
				//scenario 0:
				if(!this.isLoggedin())
				{
					//logging action
					FBManager.this.connectToFace(null, null, null, new Runnable()
					{
						@Override
						public void run()
						{
							// Runs as onComplete. The login succeeds, handleAfterLoggingIn calls
							// getProfile for GET_MY_PROFILE_TYPE, and getProfile's friends
							// callback calls complete().
							getRequestInfo(target);	
						}
					},
					GET_MY_PROFILE_TYPE);
				}
				else
				{
					/* in this case, what to do depending on which scenario appears*/					
					if(AccessToken.getCurrentAccessToken() == null)
					{
						//scenario 1:
						FBManager.this.connectToFace(null, null, null, new Runnable()
						{
							@Override
							public void run()
							{
								getRequestInfo(target);	
							}
						},
						GET_MY_PROFILE_TYPE);
					}
					else
					{
						//scenario 2: fetch user profile
						FBManager.this.setAction(null, null, null, new Runnable()
						{
							@Override
							public void run()
							{
								getRequestInfo(target);	
							}
						});
						// setAction runs first so that getProfile's complete() triggers
						// getRequestInfo. The token already exists, so no login is needed.
						getProfile();
					}
				}
			}
		}
		else
		{
			//player open the game, just fetched their requests-objects
			if(this.getUserId() == null)
			{
				//get information of target account
				handleInFirstgame = true;
				
				/* in this case, what to do depending on which scenario appears*/					
				if(!this.isLoggedin())
				{
					//scenario 0: do nothing
					Log.e("callback", "isLogin false");
					// Without a stored login, nothing is fetched and the first-launch flow ends at
					// once.
					handleInFirstgame = false;
				}
				else
				if(AccessToken.getCurrentAccessToken() == null)
				{
					//scenario 1:
					FBManager.this.connectToFace(null, null, null, new Runnable()
					{
						@Override
						public void run()
						{
							// A null target makes getRequestInfo poll only the sender entries and
							// "me/apprequests".
							getRequestInfo(null);	
						}
					},
					GET_MY_PROFILE_TYPE);
				}
				else
				{
					//scenario 2: fetch user profile
					FBManager.this.setAction(null, null, null, new Runnable()
					{
						@Override
						public void run()
						{
							getRequestInfo(null);	
						}
					});
					getProfile();
				}
			}
		}	
	}

	public void onStop()
	{

	}

	public void onDestroy()
	{
		// Stops token tracking, so the stored status no longer follows token changes after the
		// activity is gone.
		accessTokenTracker.stopTracking();
	}
	
	@Override
	public void login(Runnable onStart, Runnable onError, Runnable onCancel, Runnable onComplete)
	{
		// Login is the GET_MY_PROFILE_TYPE connect, so the caller's onComplete runs after
		// getProfile's friends callback.
		connectToFace(onStart, onError, onCancel, onComplete, GET_MY_PROFILE_TYPE);
	}

	@Override
	public void logout(Runnable onStart, Runnable onError, Runnable onCancel, Runnable onComplete)
	{
		// Listeners are stored before start() so that onStart belongs to this call. complete() and
		// error() then report the outcome synchronously.
		setAction(onStart, onError, onCancel, onComplete);
		start();
		
		//log out action
		try
		{
			LoginManager.getInstance().logOut();
			// Written directly because the stored status is what isLoggedin reads first.
			FBPreferences.setStatusAcc(act, FBPreferences.logout);
			complete();
		}
		catch(Exception e)
		{
			error();
		}
	}

	/**
	 * The stored login status can keep this true even when the SDK holds no token. An
	 * expired token is logged out first, which also clears the status through the token tracker.
	 */
	@Override
	public boolean isLoggedin()
	{
		int status = FBPreferences.getStatusAcc(act);
		if (AccessToken.getCurrentAccessToken() != null) 
		{
			AccessToken accToken = AccessToken.getCurrentAccessToken();
			if(accToken.isExpired())
			{
				LoginManager.getInstance().logOut();
			}
		}
		
		// Either source is enough: the stored status or a token the SDK still holds after the
		// expiry check.
		if(status == FBPreferences.login || AccessToken.getCurrentAccessToken() != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
    * check if user is logged in and has all of these permissions
    *
    * @param publishPermission
    */
	private boolean isLoggedin(Collection<String> publishPermission)
	{
		// Permissions come from the current token, so a stored login without a token returns false
		// here.
		if(isLoggedin() && AccessToken.getCurrentAccessToken() != null)
		{
			return FBCommon.isSubsetOf(publishPermission, AccessToken.getCurrentAccessToken().getPermissions());
		}
		return false;
	}

	@Override
	public String getUserId()
	{
		return userID;
	}

	@Override
    public ArrayList<String> getFriendsUid()
    {
    	return FBCommon.listFriendsUIDs(act);
    }
    
    /*
     * Returns full information of the player's friends
     */
    public HashMap<String, ScoreboardEntry> getFriends()
    {
    	// The live map filled by getProfile's "me/friends" callback and keyed by friend id. It
    	// stays empty until that callback has run.
    	return this.friends;
    }

	/**
	 * Stores the listeners and code, runs onStart, then starts a read or publish login according
	 * to the code. For other codes nothing more happens, so their listeners only fire if a later
	 * login reaches handleAfterLoggingIn with this code still set. For example,
	 * DELETE_REQUESTS_TYPE asks for PERMISSIONS_PUBLISH, and on success the login callback calls
	 * processRequests.
	 */
	@Override
	public void connectToFace(Runnable onStart, Runnable onError, Runnable onCancel, Runnable onComplete, int typeConnect)
	{
		setAction(onStart, onError, onCancel, onComplete);
		this.typeLogin = typeConnect;
		start();
		
		switch(this.typeLogin)
		{
			case FBManager.GET_INFO_TYPE:
			case FBManager.GET_MY_PROFILE_TYPE:
			case FBManager.GET_OBJECT_FROM_OPEN_GRAPH:
				LoginManager.getInstance().logInWithReadPermissions(act, FBPermission.PERMISSIONS_BASIC);
				break;
			case FBManager.DELETE_REQUEST_TYPE:
			case FBManager.DELETE_REQUESTS_TYPE:
				LoginManager.getInstance().logInWithPublishPermissions(act, FBPermission.PERMISSIONS_PUBLISH);
				break;
			//others will be ignored. 
		}
	}

	/**
	 * Sends a game-request invitation through challenge, logging in with read permissions first
	 * when no login is stored. INVITE_TYPE routes the post-login dispatch back to challenge.
	 */
	@Override
	public void inviteFriends(String slogan, String iconLink, String downloadLink, Runnable onStart, Runnable onError, Runnable onCancel, Runnable onComplete)
	{
		setAction(onStart, onError, onCancel, onComplete);
		start();
		typeLogin = FBManager.INVITE_TYPE;
		if (!isLoggedin())
		{
			LoginManager.getInstance().logInWithReadPermissions(act, FBPermission.PERMISSIONS_BASIC);
		}
		else
		{
			challenge();
		}
	}
	
	/**
	 * Stores the link content before anything asynchronous starts, because shareUsingApi reads it
	 * after a possible publish login. Only the publish permission set counts as logged in here.
	 */
	@Override
	public void postToWall(String message, String slogan, String description, String iconLink, String downloadLink, Runnable onStart,
			Runnable onError, Runnable onCancel, Runnable onComplete)
	{
		typeLogin = FBManager.SHARE_NOT_DIALOG_TYPE;
		this.imageUrl = iconLink;
		this.contentUrl = downloadLink;
		this.contentTitle = slogan;
		this.contentDescription = description;
		setAction(onStart, onError, onCancel, onComplete);
		start();
		if (!isLoggedin(FBPermission.PERMISSIONS_PUBLISH))
		{
			LoginManager.getInstance().logInWithPublishPermissions(act, FBPermission.PERMISSIONS_PUBLISH);
		}
		else
		{
			handleAfterLoggingIn();
		}
	}
	
	/**
	 * Goes straight to the native share dialog without a login check. shareUsingNativeDialog falls
	 * back to postToWall when that dialog cannot be shown.
	 */
	@Override
	public void postWallDialog(String slogan, String description, String iconLink, String downloadLink,Runnable onStart,
			Runnable onError, Runnable onCancel,	Runnable onComplete)
	{
		typeLogin = FBManager.SHARE_BY_DIALOG_TYPE;
		this.imageUrl = iconLink;
		this.contentUrl = downloadLink;
		this.contentTitle = slogan;
		this.contentDescription = description;
		setAction(onStart, onError, onCancel, onComplete);
		start();
		shareUsingNativeDialog();
	}
	
	/**
	 * Always starts a publish login, even when one exists, and postScore sends the stored score
	 * from the login callback.
	 */
	@Override
	public void postScoreToFace(int score, Runnable onStart,Runnable onError, Runnable onCancel, Runnable onComplete)
	{
		typeLogin = FBManager.POST_SCORE_TYPE;
		setAction(onStart, onError, onCancel, onComplete);
		this.score = score;
		Log.e("callback", "postScore");
		start();
		LoginManager.getInstance().logInWithPublishPermissions(act, FBPermission.PERMISSIONS_PUBLISH);
	}
	
	/**
	 * Needs only the basic read permissions. When they are already granted, the scoreboard is
	 * fetched directly through handleAfterLoggingIn.
	 */
	@Override
	public void fetchScoreboard(Runnable onStart,Runnable onError, Runnable onCancel, Runnable onComplete)
	{
		typeLogin = FBManager.FETCH_SCORE_BOARD_TYPE;
		setAction(onStart, onError, onCancel, onComplete);
		start();
		Log.e("callback", "fetchScore");
		if(!isLoggedin(FBPermission.PERMISSIONS_BASIC))
		{
			LoginManager.getInstance().logInWithReadPermissions(act, FBPermission.PERMISSIONS_BASIC);
		}
		else
		{
			handleAfterLoggingIn();
		}
	}
	
	/**
	 * Only a general login is checked here. sharePhoto itself starts a publish login when neither
	 * the dialog nor a publish token is available.
	 */
	@Override
	public void postImageToWall(Bitmap screenshot,Runnable onStart, Runnable onError, Runnable onCancel, Runnable onComplete)
	{
		typeLogin = FBManager.POST_PHOTO_TYPE;
		bitmap = screenshot;
		setAction(onStart, onError, onCancel, onComplete);
		start();
		if(!isLoggedin())
		{
			LoginManager.getInstance().logInWithPublishPermissions(act, FBPermission.PERMISSIONS_PUBLISH);
		}
		else
		{
			sharePhoto(bitmap);
			
		}
	}

	/**
	 * Builds the link share from the four content fields, with title, URL, description and preview
	 * image.
	 */
	private ShareLinkContent getLinkContent()
	{

		// contentUrl and imageUrl must be non-null before this runs.
		return new ShareLinkContent.Builder()
				.setContentTitle(this.contentTitle)
				.setContentUrl(Uri.parse(this.contentUrl))

				.setContentDescription(this.contentDescription)
				.setImageUrl(Uri.parse(this.imageUrl))
				.build();
	}

	/**
	 * The given tracker is called by the internal token tracker after the stored status is
	 * updated.
	 */
	public void setAccessTokenTracker(IAccessTokenTracker tracker)
	{
		onAccessTokenTracker = tracker;
	}

	public String getAppID()
	{
		return appID;
	}
	
	/**
	 * process request from on-sender side and on target side
	 * @param target
	 */
	private void getRequestInfo(Uri target)
	{
		// Every Graph request built below goes into one batch, so onBatchCompleted sees the
		// results of all of them.
		ArrayList<GraphRequest> requestIds = new ArrayList<GraphRequest>();
		
		/*-----GET REQUESTS ON TARGET SIDE-----*/
		if(target != null)
		{
			// The deep link may carry several comma-separated ids, e.g. "111,222". Only "222" is
			// looked up, as "222_" plus the player's id.
			String requestIdParam = target.getQueryParameter("request_ids");
			if (requestIdParam != null)
			{
				String[] requestIdArray = requestIdParam.split(",");

				/*----only the last requestId gets a graph request object----*/
				String requestID = requestIdArray[requestIdArray.length - 1];
				
				// The request-plus-recipient path names this player's copy of the request.
				GraphRequest r0 = GraphRequest.newGraphPathRequest(
						AccessToken.getCurrentAccessToken(), 
						requestID + "_" + this.getUserId(),
						new GraphRequest.Callback()
						{
							@Override
							public void onCompleted(GraphResponse response) 
							{
								Log.e("callback", "check " + response.toString());
								if(response.getError() == null)
								{
									JSONObject jsonObject = response.getJSONObject();
			                        // The same object goes into both structures: the list drives
			                        // showProcessingRequests and processRequests, and the map,
			                        // keyed by the returned "id", is used for lookups.
			                        processingRequests.add(jsonObject);
			                        requests.put(jsonObject.optString("id"), jsonObject);
								}
							}
						}
				);
				requestIds.add(r0);
			}
		}
	    /*-----GET REQUESTS ON SENDER SIDE-----*/ 
		final ArrayList<String> deleteKeys = new ArrayList<String>(); // store id-s need to be deleted
		// Each pending sender entry is polled by its "request_id_recipient" key. A response
		// without error leaves the entry pending.
		for(final String re : requestsOnSender.keySet())
		{
			GraphRequest r1 = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), 
					re, new GraphRequest.Callback()
					{
						@Override
						public void onCompleted(GraphResponse response)
						{
							Log.e("callback", response.toString());
							// Only an error with code 100 is taken as the recipient having acted
							// on the request. Other errors keep the entry for the next resume.
							if (response.getError() != null && response.getError().getErrorCode() == 100)
							{
								JSONObject item = requestsOnSender.get(re);
								// "type" is the value stored by
								// sendInvite/askFor/sendGift/sendTurn (0 to 3) and indexes
								// handleonSender. A missing type gives -1, and any value outside
								// the list runs nothing, but the entry is still dropped.
								int type = item.optInt("type", -1);
								Log.e("callback", "recive " + type + " " + item.optString("request_id") + "_" + item.optString("id"));
								if(type > -1 && type < handleonSender.size())
								{
									/*run the process function : activate the acceptance notification*/ 
									handleonSender.get(type).run();
									// For an invitation, the label uses the friend's name when
									// getProfile has loaded that friend, and "a friend" otherwise.
									if(type == 0)
									{
										/*if acceptance type is "invitation": that means the friend has accept invitation*/
										acceptedInvitations.add("from " + (friends.get(item.optString("id")) == null ? "a friend" : friends.get(item.optString("id")).getName()));
									}
								}
								/*now we deleted them from list*/
								deleteKeys.add(re);
							}
						}
					}
				);
			// One Graph request per pending entry, all in the same batch.
			requestIds.add(r1);
		}
		
		/*-----GET REQUESTS ADDRESSED TO ME-----*/
		GraphRequest r2 = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), 
				"me/apprequests", new GraphRequest.Callback()
				{
					@Override
					public void onCompleted(GraphResponse response)
					{	
						if(response.getError() == null)
						{	
							JSONObject resObject = response.getJSONObject();
							JSONArray requestIds = null;
							try
							{
								requestIds = resObject.getJSONArray("data");
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
							for(int i = 0; i < requestIds.length(); i++)
							{
								JSONObject item = requestIds.optJSONObject(i);
								try
								{
									item.getString("data");
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
				}
		);
		requestIds.add(r2);	
		// onBatchCompleted works on deleteKeys and processingRequests, which the per-request
		// callbacks of this same batch fill.
		GraphRequestBatch batch = new GraphRequestBatch(requestIds);
        batch.addCallback(new GraphRequestBatch.Callback()
        {
            @Override
            public void onBatchCompleted(GraphRequestBatch batch)
            {
            	// Rebuilds the pending list from the entries that survived the poll.
            	String message = "";
            	
            	/*-----DETECT AND DELETE ACCEPTED REQUESTS BY RECEIVERS-----*/
            	for(String deleteKey : deleteKeys)
            	{
            		// Handled entries are removed before saving, so they are not polled again.
            		requestsOnSender.remove(deleteKey);
            	}
            	deleteKeys.clear();

            	/*-----SAVE ALL REQUESTS LEFT AT SENDER SIDE-----*/
            	for(String key : requestsOnSender.keySet())
            	{
            		JSONObject item = requestsOnSender.get(key);
            		// Joins entries with "|", the same format onResume splits on.
            		message += ((message == "") ? item.toString() : "|" + item.toString());
            	}
            	// Cleared after saving, because onResume reloads the map from the preference and
            	// would otherwise add the same entries again.
            	requestsOnSender.clear();
                // Saves "" when nothing is left pending, which onResume then reads as empty.
                FBPreferences.setString(act, "pendingRequests", message);
                
                /*-----START DELETE REQUESTS ON TARGET SIDE-----*/
                if(FBManager.this.processingRequests.size() > 0)
                {
                	// When the deep link yielded requests, a publish login with
                	// DELETE_REQUESTS_TYPE leads to processRequests. The null listeners replace
                	// whatever the previous action had set.
                	FBManager.this.connectToFace(null, null, null, null, FBManager.DELETE_REQUESTS_TYPE);
                }
        		
            	/*-----END HANDLING FIRST GAME LAUNCH UP-----*/
            	handleInFirstgame = false;
            }
        });
        // Runs asynchronously, so getRequestInfo returns before any callback has run.
        batch.executeAsync();
	}
	
	/**
	 * delete all processing requests in one batch, then run the receiver handles
	 */
	private void processRequests()
	{
		// This local list shadows the requests field, which the batch callback reaches as
		// FBManager.this.requests.
		ArrayList<GraphRequest> requests = new ArrayList<GraphRequest>();
        // Collects only the requests whose delete succeeded. Their receiver handles run after the
        // whole batch.
        final ArrayList<JSONObject> deleteObjects = new ArrayList<JSONObject>();
        for (final JSONObject entry: processingRequests)
        {
            String requestId = entry.optString("id");
            final JSONObject object = entry;
            requests.add(GraphRequest.newDeleteObjectRequest(AccessToken.getCurrentAccessToken(),
            		requestId, new GraphRequest.Callback() 
            		{
                        @Override
                        public void onCompleted(GraphResponse response) 
                        {
                            if(response.getError() == null)
                            {
                            	deleteObjects.add(object);
                            }
                        }
                    }
                )
            );
        }
        // With no processing requests, no batch runs, and handleAfterLoggingIn still calls
        // complete() after this returns.
        if(processingRequests.size() > 0)
        {
	        GraphRequestBatch batch = new GraphRequestBatch(requests);
	        batch.addCallback(new GraphRequestBatch.Callback()
	        {
	            @Override
	            public void onBatchCompleted(GraphRequestBatch batch)
	            {
                    for(JSONObject object: deleteObjects)
                    {
                        String requestId = object.optString("id");
                        // Handled, so no longer listed by showProcessingRequests.
                        processingRequests.remove(object);
                        // The map is keyed by the same Graph id, so both structures drop the
                        // request together.
                        FBManager.this.requests.remove(requestId);

                        //get original data and call
                        int requestTypeCode = Integer.parseInt(object.optString("data", "-1"));
                        if(requestTypeCode > -1 && requestTypeCode < handleonReceiver.size())
                        {
                        	FBManager.this.handleonReceiver.get(requestTypeCode).run();
                        }
                    }
	            }
	        });
	        batch.executeAsync();
        }
	}
	
	/**
	 * process  routine for each single request to improve responsiveness
	 * @param requestId
	 * @param uiDone : user will be notfied that process comleted.
	 */
	public void processResquest(String requestId, final Runnable uiDone)
	{
		assert requests.containsKey(requestId);
		JSONObject object = requests.get(requestId);
		// The type is read before the delete, because deleteRequest's callback removes the object
		// from requests.
		final int type = Integer.parseInt(object.optString("data", "-1"));
		
		// deleteRequest calls this Runnable only when the delete succeeds, so a failed delete
		// leaves the request listed and runs no handle.
		deleteRequest(object.optString("id"), new Runnable()
		{
			@Override
			public void run()
			{
				// Codes outside the handle list still finish the UI update through uiDone.
				if(-1 < type && type < handleonReceiver.size())
				{
					/*run the process function : activate certain action*/
            		handleonReceiver.get(type).run();
				}

                if(uiDone != null)
                {
                	uiDone.run();
                }
			}
		});
		
	}
	
	/**
	 * Pairs each request id with the Runnable at the same index, so dones must be at least as long
	 * as requestIds. Each pair starts its own asynchronous delete.
	 */
	public void processRequests(ArrayList<Runnable> dones, ArrayList<String> requestIds)
	{
		for (int i = 0; i < requestIds.size(); i++)
		{
			processResquest(requestIds.get(i), dones.get(i));
		}
	}
	
	/**
	 * show action list like list of gift, invites, etc
	 */
	public void showActionList(ViewGroup container)
	{
		LayoutInflater inflater = act.getLayoutInflater();
		final View view = inflater.inflate(R.layout.fragment_actionlist, null);
		final LinearLayout scoreboardContainer = (LinearLayout) view.findViewById(R.id.actionListContainer);
    	ImageButton close = (ImageButton) view.findViewById(R.id.close_button3);
    	close.setOnClickListener(new View.OnClickListener()
    	{		
			@Override
			public void onClick(View v)
			{
				((ViewGroup) view.getParent()).removeView(view);
			}
		});
    
    	// Four rows, whose order matches the data codes 0 to 3 used by the send methods.
    	for(int index = 0; index < 4; index++)
    	{
            FrameLayout c = new FrameLayout(act);
            scoreboardContainer.addView(c);    			
            
            /*---creating text layout---*/
            LinearLayout textViewsLinearLayout = new LinearLayout(act);
            c.addView(textViewsLinearLayout);
            FrameLayout.LayoutParams textViewsLinearLayoutLayoutParams = new FrameLayout.LayoutParams(
            		FrameLayout.LayoutParams.WRAP_CONTENT,
            		FrameLayout.LayoutParams.WRAP_CONTENT);
            int textViewsLinearLayoutMarginTop = act.getResources().getDimensionPixelSize(R.dimen.scoreboard_textviews_linearlayout_margin_top);
            int textViewsLinearLayoutMarginRight = 0;
            int textViewsLinearLayoutMarginBottom = 0;
            int textViewsLinearLayoutMarginLeft = act.getResources().getDimensionPixelSize(R.dimen.scoreboard_textviews_linearlayout_margin_left);
            textViewsLinearLayoutLayoutParams.setMargins(
            		textViewsLinearLayoutMarginLeft,
            		textViewsLinearLayoutMarginTop,
            		textViewsLinearLayoutMarginRight,
            		textViewsLinearLayoutMarginBottom);
            textViewsLinearLayoutLayoutParams.gravity = Gravity.LEFT;
            textViewsLinearLayout.setLayoutParams(textViewsLinearLayoutLayoutParams);
            textViewsLinearLayout.setOrientation(LinearLayout.VERTICAL);
            
            
            /*---manipulating data into layout---*/
            String str = "";
            switch(index)
            {
            	case 0:
            		str = "sendInvite";
            		break;
            	case 1:
            		str = "ask for a gift";
            		break;
            	case 2:
            		str = "send a gift";
            		break;
            	case 3:
            		str = "sendTurn";
            		break;
            }           
            /*---manipulating data into layout---*/
            TextView nameTextView = new TextView(act);
            textViewsLinearLayout.addView(nameTextView);
            nameTextView.setText(str);
            nameTextView.setTextAppearance(act, R.style.ScoreboardPlayerNameFont);

            // Copied to a final local so the click listener can read the row index.
            final int j = index;
            textViewsLinearLayout.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					switch(j)
					{
						case 0:
							sendInvite("Challenge", "Come to play");
							break;
						case 1:
							// askFor and sendGift pass the same object id, which they also store
							// in the pending entry as "object_id".
							askFor("Help", "Please give me a gift", "661814713923100");
							break;
						case 2:
							sendGift("Gift", "Give you a gift", "661814713923100");
							break;
						case 3:
							sendTurn("Pass", "A level");
						default:
							break;
					}
				}
			});
    	}
		container.addView(view);
		
	}
	
	/**
	 * show list of processing requests, each with an accept button.
	 */
	public void showProcessingRequests(ViewGroup container)
	{
		LayoutInflater inflater = act.getLayoutInflater();
		final View view = inflater.inflate(R.layout.fragment_requestlist, null);
		final LinearLayout scoreboardContainer = (LinearLayout) view.findViewById(R.id.requestListContainer);
    	ImageButton close = (ImageButton) view.findViewById(R.id.close_button2);
    	close.setOnClickListener(new View.OnClickListener()
    	{		
			@Override
			public void onClick(View v)
			{
				((ViewGroup) view.getParent()).removeView(view);
			}
		});
    	Log.e("callback", "id" + requests.keySet().size());
        for (final JSONObject entry: processingRequests)
        {
        	String requestId = entry.optString("id");
        	Log.e("callback", "id " + requestId);
        	
        	// The sender id only sets the profile picture. The name shown below comes from the
        	// same "from" object.
        	String senderId = entry.optJSONObject("from").optString("id");
        	
        	String message = entry.optString("message");
            FrameLayout c = new FrameLayout(act);
            scoreboardContainer.addView(c);
            ProfilePictureView profilePictureView = new ProfilePictureView(act);
            c.addView(profilePictureView);
            int profilePictureViewWidth = act.getResources().getDimensionPixelSize(R.dimen.scoreboard_profile_picture_view_width);
            FrameLayout.LayoutParams profilePictureViewLayoutParams = new FrameLayout.LayoutParams(
            		profilePictureViewWidth,
            		profilePictureViewWidth);
            int profilePictureViewMarginTop = act.getResources().getDimensionPixelSize(R.dimen.scoreboard_profile_picture_view_margin_top);
            int profilePictureViewMarginRight = 0;
            int profilePictureViewMarginBottom = 0;
            int profilePictureViewMarginLeft = act.getResources().getDimensionPixelSize(R.dimen.scoreboard_profile_picture_view_margin_left);
            profilePictureViewLayoutParams.setMargins(
            		profilePictureViewMarginLeft,
            		profilePictureViewMarginTop,
            		profilePictureViewMarginRight,
            		profilePictureViewMarginBottom);
            profilePictureViewLayoutParams.gravity = Gravity.LEFT;
            profilePictureView.setLayoutParams(profilePictureViewLayoutParams);
            profilePictureView.setProfileId(senderId);
            
            
            /*---creating text layout---*/
            LinearLayout textViewsLinearLayout = new LinearLayout(act);
            c.addView(textViewsLinearLayout);
            FrameLayout.LayoutParams textViewsLinearLayoutLayoutParams = new FrameLayout.LayoutParams(
            		FrameLayout.LayoutParams.WRAP_CONTENT,
            		FrameLayout.LayoutParams.WRAP_CONTENT);
            int textViewsLinearLayoutMarginTop = act.getResources().getDimensionPixelSize(R.dimen.scoreboard_textviews_linearlayout_margin_top);
            int textViewsLinearLayoutMarginRight = 0;
            int textViewsLinearLayoutMarginBottom = 0;
            int textViewsLinearLayoutMarginLeft = act.getResources().getDimensionPixelSize(R.dimen.scoreboard_textviews_linearlayout_margin_left);
            textViewsLinearLayoutLayoutParams.setMargins(
            		textViewsLinearLayoutMarginLeft,
            		textViewsLinearLayoutMarginTop,
            		textViewsLinearLayoutMarginRight,
            		textViewsLinearLayoutMarginBottom);
            textViewsLinearLayoutLayoutParams.gravity = Gravity.LEFT;
            textViewsLinearLayout.setLayoutParams(textViewsLinearLayoutLayoutParams);
            textViewsLinearLayout.setOrientation(LinearLayout.VERTICAL);
            
            
            /*---manipulating data into layout---*/
            TextView nameTextView = new TextView(act);
            textViewsLinearLayout.addView(nameTextView);
            nameTextView.setText(message);
            nameTextView.setTextAppearance(act, R.style.ScoreboardPlayerNameFont);
            
            /*---manipulating data into layout---*/
            TextView scoreTextView = new TextView(act);
            textViewsLinearLayout.addView(scoreTextView);
            scoreTextView.setText("From: " + entry.optJSONObject("from").optString("name"));
            scoreTextView.setTextAppearance(act, R.style.ScoreboardPlayerScoreFont);

            Button delete = new Button(act);
            delete.setText("Accept");
            delete.setOnClickListener(new View.OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					// Accept deletes the request on the server, runs its receiver handle, and then
					// removes just this row from the list.
					processResquest(requestId, new Runnable()
					{
						@Override
						public void run()
						{
							scoreboardContainer.removeView(c);
						}
					});
				}
			});
            textViewsLinearLayout.addView(delete);
        }
        container.addView(view);
		
	}
	
	/**
	 * manipulation requests
	 * @return list of request message
	 */
	public  ArrayList<String> getMessagesFromRequests()
	{
		ArrayList<String> res = new ArrayList<String>();
    	
        for(JSONObject object: processingRequests)
        {
            String message = "";
            message += object.optString("id")
            		+ "\n" + object.optJSONObject("from").optString("name")
            		+ "\n" + object.optJSONObject("from").optString("id")
            		+ "\n" + object.optString("message")
            		+ "\n" + object.optString("data", "");
            res.add(message);
        }
        
        return res;
	}

	/**
	 * delete request from the Facebook Graph API
	 * @param requestId
	 * @param done : notify the caller that request has been cancelled/deleted on Facebook
	 */
	private void deleteRequest(final String requestId, final Runnable done)
	{
		// Deleting an app request needs publish permission. Without it, the call is saved and
		// replayed after a publish login.
		if(isLoggedin(FBPermission.PERMISSIONS_PUBLISH))
		{
			Log.e("callback", "delete request " + requestId);
			// The delete is an action of its own with no listeners, as on the login path below.
			setAction(null, null, null, null);
			// Looked up before the delete so the same object can be removed from
			// processingRequests once the server confirms.
			final JSONObject object = requests.get(requestId);
			GraphRequest request = GraphRequest.newDeleteObjectRequest(AccessToken.getCurrentAccessToken(), requestId, new GraphRequest.Callback()
			{
			    public void onCompleted(final GraphResponse response)  
			    {
			    	Log.e("callback", response.toString());
			    	if(response.getError() == null)
			    	{
			    		/*
			    		 * delete the record on data-structure and ui.
			    		 */
			    		
			    		done.run();

			    		processingRequests.remove(object);
			    		requests.remove(requestId);
			    	}
			    	
			    	// complete() runs whether or not the delete succeeded; done alone tells of success.
			    	FBManager.this.complete();
			    }
			});
			request.executeAsync();
			
		}
		else
		{
			Log.e("callback", "log in to delete request " + requestId);
			// handleAfterLoggingIn passes these saved values back to this method under
			// DELETE_REQUEST_TYPE. Only one pending delete can be held at a time.
			request_ID = requestId;
			saveDone = done;
			connectToFace(null, null, null, null, DELETE_REQUEST_TYPE);
		}
	}
	/**
	 * Posts the score to "me/scores" as a "score" parameter, then reports the outcome by toast and
	 * through the complete or error listener.
	 */
	private void postScore(int score)
	{
		GraphRequest request = GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), "me/scores", null, new GraphRequest.Callback()
		{
			@Override
			public void onCompleted(final GraphResponse response)  
		    {
				if(response.getError() == null)
				{
					Toast.makeText(act, "completed post score", Toast.LENGTH_LONG).show();
					

					
					complete();
				}
				else
				{
					Toast.makeText(act, response.getError().toString(), Toast.LENGTH_LONG).show();
					error();
				}
		    }
		});
		Log.e("callback", "submitScore " + score);
		
		// The parameters are attached before executeAsync, which is when the request is actually
		// sent.
		Bundle fbParams = new Bundle();
        fbParams.putInt("score", score);
        request.setParameters(fbParams);
		request.executeAsync();
	    
	}
	
	/**
	 * Fetches the application's score list, replaces leaderboards with one entry per item, orders
	 * it with the reverse of ScoreboardEntry's natural ordering, and then calls complete().
	 */
	private void fetchScoreBoard()
	{		
		Log.e("callback", "fetchScore " + this.getAppID());
		GraphRequestBatch batch = new GraphRequestBatch(
		    GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), this.getAppID() + "/scores",
		        new GraphRequest.Callback() {
		            @Override
		            public void onCompleted(GraphResponse response)
		            {
		           
		            	
		            	Log.e("callback", response.toString());
		            	if(response.getError() == null)
		            	{
		            		JSONObject resObject = response.getJSONObject();
				            JSONArray rankmates = null;
				            try
							{
				            	rankmates = resObject.getJSONArray("data");
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
				            // Cleared only after a successful response, so a failed fetch keeps
				            // the previous leaderboard.
				            leaderboards.clear();
				            
				            for(int i = 0; i < rankmates.length(); i++)
				            {
				            	JSONObject item = rankmates.optJSONObject(i);
				            	// Each item carries its score and a "user" object with the id and
				            	// name used for the entry and its avatar.
				            	int score = item.optInt("score");
				            	JSONObject user = item.optJSONObject("user");
				            	String id = user.optString("id");
				            	String name = user.optString("name");
				            	
				                leaderboards.add(
				                   new ScoreboardEntry(id, name, score,	 new MyProfileAvatar(act, id, 256, 256))
				                );
				            }
				            
				            // reverseOrder inverts ScoreboardEntry's own compareTo, so the list is
				            // in descending natural order.
				            Collections.sort(leaderboards, Collections.<ScoreboardEntry>reverseOrder());
				            
				            FBManager.this.complete();
		            	}
			            else
			            {
			            	Toast.makeText(act, response.getError().toString(), Toast.LENGTH_LONG).show();
			            	FBManager.this.error();
			            }
		            }
		        }
		    ));
		batch.executeAsync();

	}
	
	/**
	 * draw the list.
	 * @param container: the ViewGroup will be put after showing up
	 */
	public void showLeaderboard(ViewGroup container)
	{	
		LayoutInflater inflater = this.act.getLayoutInflater();

		final View view = inflater.inflate(R.layout.fragment_scoreboard, null);
    	final LinearLayout scoreboardContainer = (LinearLayout) view.findViewById(R.id.scoreboardContainer);
    	ImageButton close = (ImageButton) view.findViewById(R.id.close_button);
    	close.setOnClickListener(new View.OnClickListener()
    	{		
			@Override
			public void onClick(View v)
			{
				((ViewGroup) view.getParent()).removeView(view);
			}
		});
    	
    	// Starts at -1 and is raised at the top of each pass, so the first row shows "1. ".
    	int i = -1;
        for (ScoreboardEntry entry: leaderboards)
        {
        	i++;
        	String id = entry.getId();
        	String username = entry.getName();
            int score = entry.getScore();
            
            FrameLayout c = new FrameLayout(this.act);
            scoreboardContainer.addView(c);
            ProfilePictureView profilePictureView = new ProfilePictureView(this.act);
            c.addView(profilePictureView);
            
            //else make sure profile picture view reperesent data
            entry.setProfilePictureView(profilePictureView);
            
            int profilePictureViewWidth = this.act.getResources().getDimensionPixelSize(R.dimen.scoreboard_profile_picture_view_width);
            FrameLayout.LayoutParams profilePictureViewLayoutParams = new FrameLayout.LayoutParams(
            		profilePictureViewWidth,
            		profilePictureViewWidth);
            int profilePictureViewMarginTop = this.act.getResources().getDimensionPixelSize(R.dimen.scoreboard_profile_picture_view_margin_top);
            int profilePictureViewMarginRight = 0;
            int profilePictureViewMarginBottom = 0;
            int profilePictureViewMarginLeft = this.act.getResources().getDimensionPixelSize(R.dimen.scoreboard_profile_picture_view_margin_left);
            profilePictureViewLayoutParams.setMargins(
            		profilePictureViewMarginLeft,
            		profilePictureViewMarginTop,
            		profilePictureViewMarginRight,
            		profilePictureViewMarginBottom);
            profilePictureViewLayoutParams.gravity = Gravity.LEFT;
            profilePictureView.setLayoutParams(profilePictureViewLayoutParams);
            profilePictureView.setProfileId(id);
            
            
            /*---creating text layout---*/
            LinearLayout textViewsLinearLayout = new LinearLayout(this.act);
            c.addView(textViewsLinearLayout);
            FrameLayout.LayoutParams textViewsLinearLayoutLayoutParams = new FrameLayout.LayoutParams(
            		FrameLayout.LayoutParams.WRAP_CONTENT,
            		FrameLayout.LayoutParams.WRAP_CONTENT);
            int textViewsLinearLayoutMarginTop = this.act.getResources().getDimensionPixelSize(R.dimen.scoreboard_textviews_linearlayout_margin_top);
            int textViewsLinearLayoutMarginRight = 0;
            int textViewsLinearLayoutMarginBottom = 0;
            int textViewsLinearLayoutMarginLeft = this.act.getResources().getDimensionPixelSize(R.dimen.scoreboard_textviews_linearlayout_margin_left);
            textViewsLinearLayoutLayoutParams.setMargins(
            		textViewsLinearLayoutMarginLeft,
            		textViewsLinearLayoutMarginTop,
            		textViewsLinearLayoutMarginRight,
            		textViewsLinearLayoutMarginBottom);
            textViewsLinearLayoutLayoutParams.gravity = Gravity.LEFT;
            textViewsLinearLayout.setLayoutParams(textViewsLinearLayoutLayoutParams);
            textViewsLinearLayout.setOrientation(LinearLayout.VERTICAL);
            
            
            /*---manipulating data into layout---*/
            TextView nameTextView = new TextView(this.act);
            textViewsLinearLayout.addView(nameTextView);
            // Rank labels follow the sorted order left by fetchScoreBoard.
            nameTextView.setText((i + 1) + ". " + username);
            nameTextView.setTextAppearance(this.act, R.style.ScoreboardPlayerNameFont);
            
            /*---manipulating data into layout---*/
            TextView scoreTextView = new TextView(this.act);
            textViewsLinearLayout.addView(scoreTextView);
            scoreTextView.setText("Score: " + score);
            scoreTextView.setTextAppearance(this.act, R.style.ScoreboardPlayerScoreFont);
            
       }
        
       container.addView(view);
	}
	
	/**
	 * The ProfilePictureView's first child must be an ImageView holding a BitmapDrawable, or one
	 * of the casts throws ClassCastException.
	 */
	public Bitmap getBitmapFrom(ProfilePictureView profilePictureView)
	{
			ImageView imageView = (ImageView)profilePictureView.getChildAt(0);
		    return ((BitmapDrawable)imageView.getDrawable()).getBitmap();
	}
	
	/**
	 * Shares one photo through the share dialog when it can show photo content, through ShareApi
	 * when a publish token exists, and otherwise starts a publish login. The outcome is reported
	 * only by toasts. complete() runs before the share itself, so onComplete does not mean the
	 * photo was posted.
	 */
	private void sharePhoto(Bitmap bitmap)
	{
		SharePhoto photo = new SharePhoto.Builder()
		    .setBitmap(bitmap)
		    .build();
		ArrayList<SharePhoto> photos = new ArrayList<SharePhoto>();
		photos.add(photo);
		SharePhotoContent content = new SharePhotoContent.Builder()
		    .addPhotos(photos)
		    .build();

		FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
		    @Override
		    public void onSuccess(Sharer.Result result) {
		        Toast.makeText(act, "sucess to post Photo", Toast.LENGTH_LONG).show();
		    }

		    private void showResult(String title, String alertMessage)
		    {
				
			}

			@Override
		    public void onCancel() {
		        
		    }

		    @Override
		    public void onError(FacebookException error) {
		    	Toast.makeText(act, "failed to post Photo", Toast.LENGTH_LONG).show();
		    }

		};

		shareDialog = new ShareDialog(act);
		shareDialog.registerCallback(callbackManager, shareCallback);
		// canShow is checked for the content class here, not in NATIVE mode, so any mode the
		// dialog supports is enough.
		if (ShareDialog.canShow(SharePhotoContent.class))
		{
			complete();
			shareDialog.show(content);
		}
		else
		{
			if(isLoggedin(FBPermission.PERMISSIONS_PUBLISH))
			{
				complete();
				ShareApi.share(content, shareCallback);
			}
			else
			{
				// If typeLogin is still POST_PHOTO_TYPE, the login callback calls sharePhoto again
				// with the stored bitmap.
				LoginManager.getInstance().logInWithPublishPermissions(act, FBPermission.PERMISSIONS_PUBLISH);
			}
		}
	}
	
	/**
	 * Opens the native share dialog for the stored link content, or falls back to posting through
	 * the API.
	 */
	private void shareUsingNativeDialog()
	{
		FacebookCallback<Sharer.Result> callback = new FacebookCallback<Sharer.Result>(){
			

            @Override
            public void onSuccess(Sharer.Result result)
            {
            	
            }

            @Override
            public void onCancel()
            {
            }

            @Override
            public void onError(FacebookException error)
            {
            	Toast.makeText(act, error.getMessage() + "", Toast.LENGTH_LONG).show();
            }
        };
        
        // (in this case, we have a simple link)
        shareDialog = new ShareDialog(act);
        shareDialog.registerCallback(callbackManager, callback);
        ShareContent content = getLinkContent(); // assume that we have a link content
        if (shareDialog.canShow(content, ShareDialog.Mode.NATIVE))
        {
        	
        	// complete() runs as the dialog opens, so onComplete marks that the dialog was shown,
        	// not that the post was made.
        	complete();
            // We can show the dialog.
            shareDialog.show(content, ShareDialog.Mode.NATIVE);
            
        } 
        else
        {
        	// the native dialog is unavailable: fall back to posting through the API
        	final String error = "Native sharing requires the Facebook for Android application.";
        	Log.e("callback",error);
            // The fallback reuses the stored content and listeners, but not onStart, which has
            // already run. postToWall sets typeLogin to SHARE_NOT_DIALOG_TYPE and may start a
            // publish login before sharing.
            postToWall("Play Game", this.contentTitle, this.contentDescription, this.imageUrl, this.contentUrl, null, this.onError, this.onCancel, this.onComplete);
        }
	}
	
	/**
	 * Opens a game-request dialog with data "0". On success, one JSON entry per recipient
	 * (request_id, id, type 0) is appended to "pendingRequests", which onResume and getRequestInfo
	 * later poll.
	 */
	private void sendInvite(String title, String message)
	{
		GameRequestContent newGameRequestContent = new GameRequestContent.Builder()
        .setTitle(title)
        .setMessage(message)
        .setData("0")	
        .build();	
		
		gameRequestDialog = new GameRequestDialog(act);
		gameRequestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>()
		{
					@Override
					public void onSuccess(GameRequestDialog.Result result) 
					{
						SharedPreferences preferences = FBPreferences.getSharepreferences(act);
						// Read-modify-write of the preference, so entries already pending are
						// kept.
						String message = preferences.getString("pendingRequests", "");
						String requestIdValue = result.getRequestId();
						for (String recipientIdValue: result.getRequestRecipients())
			        	{
							JSONObject item = new JSONObject();
							
							try
							{
								item.put("request_id", requestIdValue);
								item.put("id", recipientIdValue);
								item.put("type", 0);
								
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
				            // The first entry is written bare and later ones are preceded by "|".
				            // For two recipients the value becomes "{...}|{...}".
				            message += (("".equals(message)) ? item.toString() : "|" + item.toString());
				            
			        	}
						
						Log.e("sendinvite", "message " + message);
						
				        //recheck again if it is ok
						FBPreferences.setString(act, "pendingRequests", message);
						// The read-back is only used for the log line after it.
						message = FBPreferences.getSharepreferences(act).getString("pendingRequests", "");
						
						Log.e("sendinvite", "behindsave " + message);
							
					}
					@Override
					public void onCancel() 
					{
			
					}
					@Override
					public void onError(FacebookException error) 
					{
						Toast.makeText(act, error.getMessage() + "", Toast.LENGTH_LONG).show();
					}
				});
		GameRequestDialog.show(act, newGameRequestContent);
	}

	
	/**
	 * Same flow as sendInvite with data "1" and type 1, limited to users of the app, asking for
	 * the given object. The object id is also stored in each pending entry.
	 */
	private void askFor(String title, String message, final String objectID){
		GameRequestContent newGameRequestContent = new GameRequestContent.Builder()
        .setTitle(title)
        .setMessage(message)
        .setFilters(GameRequestContent.Filters.APP_USERS)
        .setActionType(GameRequestContent.ActionType.ASKFOR)
        .setObjectId(objectID)
        .setData("1")
        .build();		
		
		gameRequestDialog = new GameRequestDialog(act);
		gameRequestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>()
		{
					@Override
					public void onSuccess(GameRequestDialog.Result result) 
					{
						SharedPreferences preferences = FBPreferences.getSharepreferences(act);
						String message = preferences.getString("pendingRequests", "");
						String requestIdValue = result.getRequestId();
						for (String recipientIdValue: result.getRequestRecipients())
			        	{
							JSONObject item = new JSONObject();
							
							try
							{
								item.put("request_id", requestIdValue);
								item.put("id", recipientIdValue);
								item.put("type", 1);
								item.put("object_id", objectID);
								
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
				            message += (("".equals(message)) ? item.toString() : "|" + item.toString());
			        	}
						
						Log.e("askfor", "message " + message);
						
						FBPreferences.setString(act, "pendingRequests", message);
							
					}
					@Override
					public void onCancel() 
					{
			
					}
					@Override
					public void onError(FacebookException error) 
					{
						Toast.makeText(act, error.getMessage() + "", Toast.LENGTH_LONG).show();
					}
				});
		GameRequestDialog.show(act, newGameRequestContent);
	}
	
	/**
	 * Same flow as askFor with data "2" and type 2, and the send action for the given object.
	 */
	private void sendGift(String title, String message, final String objectID)
	{
		GameRequestContent newGameRequestContent = new GameRequestContent.Builder()
        .setTitle(title)
        .setMessage(message)
        .setFilters(GameRequestContent.Filters.APP_USERS)
        .setActionType(GameRequestContent.ActionType.SEND)
        .setObjectId(objectID)
        .setData("2")
        .build();
		
		gameRequestDialog = new GameRequestDialog(act);
		gameRequestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>()
		{
					@Override
					public void onSuccess(GameRequestDialog.Result result)
					{
						SharedPreferences preferences = FBPreferences.getSharepreferences(act);
						String message = preferences.getString("pendingRequests", "");
						
						String requestIdValue = result.getRequestId();
						for (String recipientIdValue: result.getRequestRecipients())
			        	{
							JSONObject item = new JSONObject();
							
							try
							{
								item.put("request_id", requestIdValue);
								item.put("id", recipientIdValue);
								item.put("type", 2);
								item.put("object_id", objectID);
								
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
				            message += (("".equals(message)) ? item.toString() : "|" + item.toString());
			        	}
						
						Log.e("sendGift", "message " + message);
						
						FBPreferences.setString(act, "pendingRequests", message);
							
					}
					@Override
					public void onCancel() 
					{
			
					}
					@Override
					public void onError(FacebookException error) 
					{
						Toast.makeText(act, error.getMessage() + "", Toast.LENGTH_LONG).show();
					}
				});
		GameRequestDialog.show(act, newGameRequestContent);
	}
	
	/**
	 * Same flow as sendInvite with data "3" and type 3, using the turn action and no object id.
	 */
	public void sendTurn(String title, String message)
	{
		GameRequestContent newGameRequestContent = new GameRequestContent.Builder()
        .setTitle(title)
        .setMessage(message)
        .setActionType(GameRequestContent.ActionType.TURN)
        .setData("3")
        .build();		

		gameRequestDialog = new GameRequestDialog(act);
		gameRequestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>()
		{
					@Override
					public void onSuccess(GameRequestDialog.Result result)
					{
						SharedPreferences preferences = FBPreferences.getSharepreferences(act);
						String message = preferences.getString("pendingRequests", "");
						
						String requestIdValue = result.getRequestId();
						for (String recipientIdValue: result.getRequestRecipients())
			        	{
							JSONObject item = new JSONObject();
							
							try
							{
								item.put("request_id", requestIdValue);
								item.put("id", recipientIdValue);
								item.put("type", 3);
								
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
				            message += (("".equals(message)) ? item.toString() : "|" + item.toString());
			        	}
						
						Log.e("sendGift", "message " + message);
						
						FBPreferences.setString(act, "pendingRequests", message);
							
					}
					@Override
					public void onCancel() 
					{
			
					}
					@Override
					public void onError(FacebookException error) 
					{
						Toast.makeText(act, error.getMessage() + "", Toast.LENGTH_LONG).show();
					}
				});
		GameRequestDialog.show(act, newGameRequestContent);
	}
	
	
	/**
	 * Posts the stored link content directly with ShareApi, which uses the current token. The SDK
	 * result is mapped to the complete, cancel or error listener.
	 */
	private void shareUsingApi()
	{
		FacebookCallback<Sharer.Result> callback = new FacebookCallback<Sharer.Result>(){
			

            @Override
            public void onSuccess(Sharer.Result result)
            {
            	FBManager.this.complete();
            }

            @Override
            public void onCancel()
            {
                FBManager.this.cancel();
            }

            @Override
            public void onError(FacebookException error)
            {
            	Toast.makeText(act, error.getMessage() + "", Toast.LENGTH_LONG).show();
            	FBManager.this.error();
            }
        };
				
		ShareContent content = getLinkContent(); // assume that we have a link content

        ShareApi.share(content, callback);
	}
	
	/**
	 * Shows the Messenger dialog with the stored link content when it can. The game name and link
	 * are stored in fields but do not change the content.
	 */
	private void shareUsingMessengerDialog(String gameName, String gameLink)
	{
		this.shareGameName = gameName;
		this.shareGameLink = gameLink;
		FacebookCallback<Sharer.Result> callback = new FacebookCallback<Sharer.Result>(){
			

            @Override
            public void onSuccess(Sharer.Result result)
            {
            	
            }

            @Override
            public void onCancel()
            {
            }

            @Override
            public void onError(FacebookException error)
            {
            	Toast.makeText(act, error.getMessage() + "", Toast.LENGTH_LONG).show();
            }
        };
		
		messageDialog = new MessageDialog(act);
		messageDialog.registerCallback(callbackManager, callback);
		
		// (in this case, we have a simple link)
        ShareContent content = getLinkContent(); // assume that we have a link content
        if (messageDialog.canShow(content))
        {
            // We can show the dialog.
        	messageDialog.show(content);
        } 
	}
	
	/**
	 * Builds an app invite from the link and preview image, shows it when the dialog is available,
	 * and otherwise shows an alert.
	 */
	private void presentAppInviteDialog(String appLink, String appIcon)
	{
		AppInviteContent content = new AppInviteContent.Builder()
				.setApplinkUrl(appLink)
				.setPreviewImageUrl(appIcon)
				.build();

		FacebookCallback<AppInviteDialog.Result> appInviteCallback = new FacebookCallback<AppInviteDialog.Result>()
		{
			@Override
			public void onSuccess(AppInviteDialog.Result result)
			{
				
			}

			@Override
			public void onCancel()
			{
				
			}

			@Override
			public void onError(FacebookException error)
			{
				Toast.makeText(act, error.getMessage() + "", Toast.LENGTH_LONG).show();
			}
		};

		appInviteDialog = new AppInviteDialog(act);
		appInviteDialog.registerCallback(callbackManager, appInviteCallback);

		if (AppInviteDialog.canShow())
		{
			AppInviteDialog.show(act, content);
		}
		else
		{
			this.showError("Cannot present App Invite Dialog.");
		}
	}
	
	/**
	 * The invitation path used by inviteFriends, with fixed title and message.
	 */
	private void challenge()
	{
		sendInvite("Challenge a Friend", "Please come play with me!");
	}
	
	/**
	 * The live list that fetchScoreBoard fills and sorts. It is empty before the first successful
	 * fetch.
	 */
	public ArrayList<ScoreboardEntry> getLeaderboard()
	{
		return leaderboards;
	}

	
	/**
	 * fetch user profile + friend information
	 */
	private void getProfile()
	{
		
		// One batch with two requests: "me" sets the player's id, name and avatar, and
		// "me/friends" fills the friends map and the stored friend list.
		GraphRequestBatch requests = new GraphRequestBatch(
			    GraphRequest.newGraphPathRequest(
			        AccessToken.getCurrentAccessToken(),
			        "me",
			        new GraphRequest.Callback()
					{
						@Override
	            		public void onCompleted(GraphResponse response)
		            	{
		            		Log.e("test", response.toString());
		            		if(response.getError() == null)
		            		{
		            			JSONObject resObject = response.getJSONObject();
			                    // optString returns "" for a missing field, so a response without
			                    // "id" leaves userID empty rather than null.
			                    FBManager.this.userID = resObject.optString("id");
			                    FBManager.this.userName = resObject.optString("name");
			                    FBPreferences.setUserId(act, userID);
			                    
			                    FBManager.this.userAvatar = new MyProfileAvatar(act, userID, 256, 256);
		        			}
		            		else
		            		{
		    					// A failed profile ends the first-launch flow. complete() is still
		    					// called later by the friends callback.
		    					FBManager.this.handleInFirstgame = false;
		    				}
			                    
		        		}
	        		}
			    ),
			    GraphRequest.newGraphPathRequest(
				    AccessToken.getCurrentAccessToken(),
				    "me/friends",
				    new GraphRequest.Callback()
					{
						@Override
						public void onCompleted(GraphResponse response)
						{
							Log.e("test", response.toString());
							if(response.getError() == null)
							{							
					    		
					    		JSONObject resObject = response.getJSONObject();
					    		// The whole friends response is stored as JSON in preferences
					    		// before it is parsed.
					    		FBPreferences.setListFriends(act, resObject.toString());
					            
		        				JSONArray arrs = null;
								try
								{
									arrs = resObject.getJSONArray("data");
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}
								if(arrs != null)
								{
			        				for(int i=0; i < arrs.length(); i++)
			        				{
			        					JSONObject curObj = null;
			        					try
										{
			        						curObj = arrs.getJSONObject(i);
											// Friends get a score of 0 and a 256 by 256 avatar,
											// and a repeated id replaces the earlier entry.
											friends.put(curObj.optString("id"), new ScoreboardEntry(curObj.optString("id"),
													 curObj.optString("name"), 0,
						                     new MyProfileAvatar(act, curObj.optString("id"), 256, 256)));
										}
										catch (JSONException e)
										{
											e.printStackTrace();
										}
			        				}
								}
							}
							else 
							{
								FBManager.this.handleInFirstgame = false;
							}
							// Runs whether or not the friends request failed, so an onComplete set
							// by onResume calls getRequestInfo in both cases.
							FBManager.this.complete();
						}
				    }
				)
			);
		 requests.executeAsync();
	}
	
	/**
	 * fetch the request addressed to this player from the deep link
	 * @param target
	 */
	private void getFeedback(Uri target)
	{
			if(target != null)
			{
				String requestIdParam = target.getQueryParameter("request_ids");
				if (requestIdParam != null)
				{
					String[] requestIdArray = requestIdParam.split(",");

					/*----only the last requestId gets a graph request object----*/
					String requestID = requestIdArray[requestIdArray.length - 1];
					
					GraphRequestBatch batch = new GraphRequestBatch(
							GraphRequest.newGraphPathRequest(
									AccessToken.getCurrentAccessToken(), 
									requestID + "_" + this.getUserId(),
									new GraphRequest.Callback()
									{
										@Override
										public void onCompleted(GraphResponse response) 
										{
											Log.e("callback", "check " + response.toString());
											if(response.getError() == null)
											{
												JSONObject jsonObject = response.getJSONObject();
						                        processingRequests.add(jsonObject);
						                        requests.put(jsonObject.optString("id"), jsonObject);
											}
										}
									}
							)
					);
			        batch.executeAsync();
				}
			}
	}
	
	/* 
	 * register an listener on particular time of the flow*/
	private void setAction(Runnable onStart, Runnable onError, Runnable onCancel, Runnable onComplete)
	{
		this.onStart = onStart;
		this.onComplete = onComplete;
		this.onCancel = onCancel;
		this.onError = onError;
	}
	
	/*---start the operation---*/
	private void start()
	{
        if(this.onStart != null)
        {
        	
        	this.onStart.run();
        }
	}
	
	/*---notify the ending the operation---*/
	private void complete()
	{
	    if(this.onComplete != null)
	    {
	    	
	        this.onComplete.run();
	    }
	}
	
	private void cancel()
	{
		if(this.onCancel != null)
        {
        	
            this.onCancel.run();
        }
	}
	
	/*---notify the opration happens an error---*/
	private void error()
	{
	    if(this.onError != null)
	    {
	        this.onError.run();
	    }
	}
	
	/**
	 * Shows a modal alert with a single Ok button that only dismisses it.
	 */
	private void showError(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle("Error!")
				.setMessage(message)
				.setPositiveButton("Ok", null);
		builder.show();
	}

	/**
	 * Runs the action recorded in typeLogin once a token exists. Cases that return report through
	 * their own callbacks. SHARE_BY_DIALOG_TYPE, MESSAGE_TYPE, DELETE_REQUESTS_TYPE and unlisted
	 * codes reach complete() directly. With no token, nothing is run and no listener is told.
	 */
	private void handleAfterLoggingIn()
	{
		if (AccessToken.getCurrentAccessToken() == null)
		{
			Log.e("callback", "null accessToken");
		}
		else
		{
			switch (typeLogin)
			{
				case FBManager.INVITE_TYPE:
					challenge();
					return;
				case FBManager.GET_INFO_TYPE:
						// Uses the deep-link URI kept from the last onResume, which may be null.
						getRequestInfo(target);
					return;
				case FBManager.GET_MY_PROFILE_TYPE:
					    /* this time we call graph API which we need the basic permisson*/
						getProfile();
					return;	
				case FBManager.SHARE_BY_DIALOG_TYPE:
					break;
				case FBManager.SHARE_NOT_DIALOG_TYPE:
					 shareUsingApi();
					return;
				case FBManager.GET_OBJECT_FROM_OPEN_GRAPH:
					testOpenGraph();
					return;	
				case FBManager.MESSAGE_TYPE:
					
					break;
				case FBManager.POST_PHOTO_TYPE:
					
					 sharePhoto(bitmap);
					return;
				case FBManager.FETCH_SCORE_BOARD_TYPE:
					fetchScoreBoard();
					return;
				case FBManager.DELETE_REQUEST_TYPE:
					// Replays the delete that deleteRequest saved before starting this login.
					deleteRequest(request_ID, saveDone);
					return;
				case FBManager.DELETE_REQUESTS_TYPE:
					processRequests();
					break;
				case FBManager.POST_SCORE_TYPE:
					postScore(score);
					return;
			}
			complete();
		}
	}
	
	/**
	 * Fetches one fixed Graph object and only logs the response.
	 */
	private void testOpenGraph()
	{
		GraphRequest r2 = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), 
				"661814713923100", new GraphRequest.Callback()
				{
					@Override
					public void onCompleted(GraphResponse response)
					{
						Log.e("test", response.toString());
					}
				}
		);
		r2.executeAsync();
	}
	
    /**
     * The login callback registered in the constructor. On success it stores the login status and
     * dispatches through handleAfterLoggingIn, a cancel goes to the cancel listener, and an error
     * ends the first-launch flow before the error listener and a toast.
     */
    private FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>()
    {
        @Override
        public void onSuccess(LoginResult result)
        {
        	FBPreferences.setStatusAcc(act, FBPreferences.login);
        	Log.e("callback", "result " + result.getAccessToken().toString());
			handleAfterLoggingIn();
        }

        @Override
        public void onCancel()
        {
        	FBManager.this.cancel();
        }

        @Override
        public void onError(FacebookException exception)
        {
        	FBManager.this.handleInFirstgame = false;
        	FBManager.this.error();
        	Toast.makeText(act, "login error = " + exception.getMessage().toString(), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * The live list of invitation labels gathered by getRequestInfo. Callers see later additions.
     */
    public ArrayList<String> getAcceptedInvitations()
    {
    	return this.acceptedInvitations;
    }
    
    /**
     * get keyhash
     * @return keyhash
     */
    public String getKeyHash()
    {
    	Signature[] sigs = null;
    	try
		{
			Log.e("callback", act.getPackageName());
			// GET_SIGNATURES fills info.signatures with the package's signing certificates.
			PackageInfo info = act.getPackageManager().getPackageInfo(act.getPackageName(), PackageManager.GET_SIGNATURES);
			sigs = info.signatures;
			if (sigs.length == 0)
			{
				// No signing certificate gives an empty string, as do the two caught exceptions.
				return "";
			}
			//Take the first certificate.
			Signature certificate = sigs[0];
			//We need MessageDigest object to calculate hash.
			MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(certificate.toByteArray());
			String key =
					//Key Hash for Android to add to the Facebook application settings.
					Base64.encodeToString(md.digest(), Base64.DEFAULT);
			Log.d("KeyHash:", key);
			return key;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "";
		}
		catch (NoSuchAlgorithmException e)
		{
			return "";
		}
    }
}
