/*
 * Exposes the activity to the page's JavaScript as a set of bridge methods, each reached through
 * the MainActivity the context must be. Playback calls go to the PlayService the activity holds,
 * and screen queries read the default display. Ringtone actions and song preloads start
 * DownloadFileAsync, with a non-negative action index or a negated song id as its type. setParam
 * fills the activity's shared param JSON, which later supplies server, file, title and duration to
 * the action dialog and to the downloader.
 */
package ru.dalnoto.ussrsongs.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.ussrsongs.PlayService;
import ru.dalnoto.ussrsongs.R;
import ru.dalnoto.ussrsongs.ads.CPoint;
import ru.dalnoto.ussrsongs.ui.MainActivity;

public class JavaScriptInterface {

	Context mContext;
	/**
	 * Captured once at construction; the playback methods below use mService() instead.
	 */
	PlayService mService;
	
	/**
	 * Reads the activity's service at the moment of each call, so a service the activity obtains
	 * after construction is still reached.
	 */
	private PlayService mService() {
		return ((MainActivity) mContext).mService;
	}

	// Instantiate the interface and set the context
	public JavaScriptInterface(Context c) {
		mContext = c;
		mService = ((MainActivity) mContext).mService;
	}
	
	@JavascriptInterface
	public void closeApp() {
		((Activity) mContext).finish();
	}
	
	@JavascriptInterface
	public void openInMarket(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		((Activity) mContext).startActivity(i);
	}
	
	@JavascriptInterface
	public int getScreenWidth() {		
        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        return display.getWidth();
	}
	
	@JavascriptInterface
	public CPoint getScreenSize() {
		Activity act = (Activity) mContext;
	    Display display = act.getWindowManager().getDefaultDisplay();
	    CPoint point = new CPoint();
	    // getSize is used from API 13 on; if it throws, the older width and height getters fill
	    // the point instead.
	    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2) {
	    	Point sizePoint = new Point();
	    	try {
	    		display.getSize(sizePoint);
	        	point.x = sizePoint.x;
	        	point.y = sizePoint.y;
	    	} catch(Exception e)  {
	        	point.x = display.getWidth();
	        	point.y = display.getHeight();
	    	}
	    } else {
	    	point.x = display.getWidth();  // deprecated
	    	point.y = display.getHeight(); // deprecated
	    }
	    Log.d("SCREEN_SIZE",point.x+"x"+point.y);
	    return point;
	}
	
	@JavascriptInterface
	public String getScreenSizeText() {
		CPoint p = getScreenSize();
		return p.x+"x"+p.y;
	}
	
	@JavascriptInterface
	public double getScreenSizeInches() {
		DisplayMetrics dm = new DisplayMetrics();
		Activity act = (Activity) mContext;
	    act.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int width=dm.widthPixels;
	    int height=dm.heightPixels;
	    double wi=(double)width/(double)dm.xdpi;
	    double hi=(double)height/(double)dm.ydpi;
	    double x = Math.pow(wi,2);
	    double y = Math.pow(hi,2);
	    return Math.sqrt(x+y);
	}
	
	
	@JavascriptInterface
	public void Log(String tag, String msg) {
		Log.d(tag,msg);
	}
	
	@JavascriptInterface
	public String loadTextFile(String filename) {
		Log.d("LOAD_FILE", filename);
		AssetManager am = mContext.getAssets();
		String str = "";
		try {
			InputStream stream = am.open("html/"+filename);
			int size = stream.available();
			byte [] buffer = new byte[size];
			stream.read(buffer);
			stream.close();
			str = new String(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return str;
	}
	
	@JavascriptInterface
	public boolean isLocalFile(String filename) {
		return ((MainActivity) mContext).isLocalFile(filename);
	}
	
	@JavascriptInterface
	public boolean isLocalFile2(String filename) {
		return ((MainActivity) mContext).isMarkLocal(filename);
	}
	
	@JavascriptInterface
	public String ringFolder() {
		return ((MainActivity) mContext).getRingtonesFolder();
	}
	
	@JavascriptInterface
	public void setSrc(String audio_url) {
		mService().setSrc(audio_url);
	}
	
	@JavascriptInterface
	public void play() {
		mService().play();
	}
	
	@JavascriptInterface
	public void pause() {
		mService().pause();
	}
	
	@JavascriptInterface
	public boolean paused() {
		return mService().paused();
	}
	
	@JavascriptInterface
	public void setCurrentTime(int time) {
		mService().setCurrentTime(time);
	}
	
	@JavascriptInterface
	public int currentTime() {
		return mService().currentTime();
	}
	
	@JavascriptInterface
	public int length() {
		return mService().length();
	}	
	
	@JavascriptInterface
	public void ShowActionsDialog(String title, final int favorityId, boolean isFavourite) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(title + " " + mContext.getString(R.string.actions_title)).
			setItems(isFavourite ? R.array.ring_actions2 : R.array.ring_actions, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					
					Log.d("ACTION_ALERT", Integer.toString(item));
					
					if(item < 4)
					try {
						MainActivity parent = (MainActivity) mContext;
						String server = parent.param.getString("server");
						String file = parent.param.getString("file");
						if(parent.isLocalFile(file) && item < 3) {
							parent.setRingtone(parent.getRingtonesFolder() + file, item);
						} else {
							DownloadFileAsync download = new DownloadFileAsync(mContext, item); /// item = id notification tone
							download.execute(new String[] {server + file});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if(item == 4) {
						AppCompatActivity act = (AppCompatActivity) mContext;
						act.runOnUiThread(new Runnable() {
							public void run() {
								MainActivity parent = (MainActivity) mContext;
								parent.mWebView.loadUrl("javascript:addToFavority2("+favorityId+")");
							}
						});
					}
				}
			}).show();
	}
	
	@JavascriptInterface
	public void setParam(String key, String value) {
		JSONObject param = ((MainActivity) mContext).param;
		try {
			param.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@JavascriptInterface
	public void preloadNextSong(String id, String file) {
		DownloadFileAsync download;
		String msg = "";
		MainActivity parent = (MainActivity) mContext;
		if(!parent.isLocalFile(file)) {
			try {
				String server = parent.param.getString("server");
				download = new DownloadFileAsync(mContext, -1*Integer.parseInt(id));
				download.execute(new String[] {server + file});
				msg = ".. started";
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			msg = ".. is locale file";
		}
		Log.d("PRELOAD", String.format("id:%s file:%s" + msg, id, file));
	}
	
	@JavascriptInterface
	public String getString(String resName) {
		// Looks up a string resource by its name in this app's package.
		return mContext.getString(mContext.getResources().getIdentifier(resName,"string",mContext.getPackageName()));
	}
	
	@JavascriptInterface
	public void showToast(String s) {
		Toast.makeText(mContext,s,Toast.LENGTH_LONG).show();
	}
	
	@JavascriptInterface
	public String getEcfgString(String key, String defaultValue) {
		String res = defaultValue;
		try {
			JSONObject cfg = ((MainActivity) mContext).adm.getCfg();
			if(cfg!=null)
				res = cfg.optString(key, defaultValue);
		} catch(Exception e) {
			Log.d("getEcfgString", e.getMessage());
		}
		return res;
	}
	
	@JavascriptInterface
	public void changePage(final String page) {
		Log.d("JSI", "call changePage page:"+page);
		final MainActivity parent = (MainActivity) mContext;
		parent.runOnUiThread(new Runnable() {
		    public void run() {	 
		    	parent.adm.showBanner();
				parent.adm.showInterstitial(page, null);
		    }
		});
	}
	
	@JavascriptInterface
	public void quit() {
		((MainActivity) mContext).appQuit();
	}

	
}
