package com.norlelor.mycurrency.activities;

import android.content.Intent;

/**
 * Launches intents on behalf of fragments, so the host can insert an interstitial first.
 */
public interface IntentLauncher {
	/**
	 * Launches the given intent, showing the interstitial ad first if needed.
	 */
	void launchIntent(Intent i);

}
