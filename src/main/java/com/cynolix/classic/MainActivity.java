/*
 * Sets up the game's activity: onCreate builds the Facebook manager and the billing helper, and
 * later lifecycle callbacks are passed on to the Facebook manager. Each coin SKU in the resources
 * gets its own reward Runnable, which shows a toast naming that SKU. Activity results go to
 * billing first and reach Facebook only when billing does not take them.
 */
package com.cynolix.classic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.jalrotra.fblib.FBManager;
import com.jalrotra.inapp.InAppMain;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The game's activity: creates the Facebook and billing helpers and forwards the lifecycle to them.
 */
public class MainActivity extends Activity {
	FBManager fbManager;
	InAppMain inAppMain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fbManager = new FBManager(this, getString(R.string.facebook_app_id));
		fbManager.onCreate(savedInstanceState);

		// The rewards list is built in the same order as coins, with one Runnable per SKU. Each
		// Runnable captures its own SKU through the final loop variable.
		ArrayList<String> coins = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.coin_skus)));
		ArrayList<Runnable> rewards = new ArrayList<Runnable>();
		for (final String coin : coins) {
			rewards.add(new Runnable() {
				public void run() {
					Toast.makeText(MainActivity.this, "Reward: " + coin, Toast.LENGTH_LONG).show();
				}
			});
		}
		inAppMain = new InAppMain(this, coins, rewards, getString(R.string.billing_public_key),
				getString(R.string.developer_payload));
	}

	@Override
	protected void onResume() {
		super.onResume();
		fbManager.onResume();
	}

	@Override
	protected void onPause() {
		fbManager.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		fbManager.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		fbManager.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Billing gets the result first. Facebook sees it only when billing returns false, so a
		// result is never handled by both.
		if (!inAppMain.onActivityResultForInApp(requestCode, resultCode, data)) {
			fbManager.onActivityResult(requestCode, resultCode, data);
		}
	}
}
