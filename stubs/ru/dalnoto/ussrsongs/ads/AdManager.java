// Stand-in for the ad manager: ads are not rebuilt here, so it shows none and only logs.
package ru.dalnoto.ussrsongs.ads;

import android.util.Log;

import org.json.JSONObject;

public class AdManager {

	private JSONObject cfg;

	public AdManager(JSONObject cfg) {
		this.cfg = cfg;
	}

	public JSONObject getCfg() {
		return cfg;
	}

	public void showBanner() {
		Log.d("ADS", "banner (no ads here)");
	}

	public void showInterstitial(String page, Runnable callback) {
		Log.d("ADS", "interstitial for " + page + " (no ads here)");
		if(callback != null) callback.run();
	}
}
