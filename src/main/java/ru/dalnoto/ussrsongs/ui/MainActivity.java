/*
 * Hosts a WebView page that calls back into Java through a JavaScriptInterface registered as
 * "Android". onCreate binds PlayService, reads config.json through that interface, builds the
 * AdManager from the result and only then loads the page. The remaining public methods serve the
 * interface: the ringtone folder, per-file local marks kept in preferences, setting a tone through
 * DownloadFileAsync, and quitting through the AdManager.
 */
package ru.dalnoto.ussrsongs.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.ussrsongs.PlayService;
import ru.dalnoto.ussrsongs.ads.AdManager;
import ru.dalnoto.ussrsongs.webview.DownloadFileAsync;
import ru.dalnoto.ussrsongs.webview.JavaScriptInterface;

public class MainActivity extends AppCompatActivity {

	/**
	 * Set once binding completes and cleared on disconnect, so it is null until the connection
	 * callback runs.
	 */
	public PlayService mService;
	/**
	 * Holds the parsed config.json, or an empty object when that text is not valid JSON.
	 */
	public JSONObject eCfg;
	public JSONObject param = new JSONObject();
	public WebView mWebView;
	/**
	 * Assigned only in onCreateDialog, so it stays null until a dialog is requested.
	 */
	public ProgressDialog mProgressDialog;
	public AdManager adm;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((PlayService.LocalBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binding is asynchronous, so mService is not yet set when onCreate returns;
		// BIND_AUTO_CREATE creates the service if needed.
		bindService(new Intent(this, PlayService.class), mConnection, BIND_AUTO_CREATE);
		mWebView = new WebView(this);
		setContentView(mWebView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		JavaScriptInterface jsi = new JavaScriptInterface(this);
		// The page's scripts reach this object as window.Android once the next page loads.
		mWebView.addJavascriptInterface(jsi, "Android");
		try {
			eCfg = new JSONObject(jsi.loadTextFile("config.json"));
		} catch (JSONException e) {
			eCfg = new JSONObject();
		}
		// Built after eCfg is settled, so it receives either the parsed config or the empty
		// fallback.
		adm = new AdManager(eCfg);
		// Loaded last, after the interface is added, so the page can call Android from its first
		// script.
		mWebView.loadUrl("file:///android_asset/html/index.html");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ignores id: each request makes a new horizontal, non-cancelable progress dialog and
		// replaces mProgressDialog.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		return mProgressDialog;
	}

	public String getRingtonesFolder() {
		// The trailing slash lets callers append a bare name such as "kalinka.wav".
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES) + "/";
	}

	public boolean isLocalFile(String filename) {
		// Checks the disk, whereas isMarkLocal checks a saved flag, so the two can disagree, for
		// example when a marked file was deleted.
		return new File(getRingtonesFolder() + filename).exists();
	}

	public void markAsLocal(String filename) {
		// The flag is keyed by file name in this activity's private preferences, and a new
		// MainActivity instance reads the same flag.
		getPreferences(MODE_PRIVATE).edit().putBoolean(filename, true).apply();
	}

	public boolean isMarkLocal(String filename) {
		return getPreferences(MODE_PRIVATE).getBoolean(filename, false);
	}

	public void setRingtone(String path, int type) {
		// A new DownloadFileAsync is made for each call, carrying the tone type.
		new DownloadFileAsync(this, type).setRingtone(path);
	}

	public void appQuit() {
		// The activity finishes only when AdManager runs this callback.
		adm.showInterstitial("quit", new Runnable() {
			public void run() {
				finish();
			}
		});
	}
}
