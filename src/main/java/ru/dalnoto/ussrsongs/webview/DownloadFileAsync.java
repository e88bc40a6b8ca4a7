/*
 * Downloads one audio file from a URL into the ringtones folder on a background thread, then hands
 * it to the activity to register or set as a sound. The constructor's type picks the mode: zero or
 * more is a foreground download with progress dialog 1, and the value is passed on as the ringtone
 * kind; a negative value is a silent preload whose absolute value is the song id reported to the
 * page through showBgProgress. doInBackground sets the filename field and onPostExecute reads it,
 * with null meaning the download failed and nothing is registered.
 */
package ru.dalnoto.ussrsongs.webview;

import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

import ru.dalnoto.ussrsongs.R;
import ru.dalnoto.ussrsongs.ui.MainActivity;

public class DownloadFileAsync extends AsyncTask<String, String, String> {

	private MainActivity context;
	private String filename;
	/**
	 * Set by getMediaPath when the folder could not be created; onPostExecute shows a toast for
	 * it, and error reports include it as 1 or 0.
	 */
	private boolean is_mkdir_error;
	private int type = 0;
	
	public DownloadFileAsync(Context context, int type) {
		super();
		this.context = (MainActivity) context;
		this.type = type;
	}
	
    @Override
    protected void onPreExecute() {
        // non-negative type: foreground download with a progress dialog
        if(this.type>=0) context.showDialog(1);
    }
    
    /**
     * Creates the ringtones folder with any missing parents; a failed mkdirs is logged and
     * flagged, but the path is still returned and the download goes ahead.
     */
    protected String getMediaPath() {
    	is_mkdir_error = false;
    	String path = context.getRingtonesFolder();
    	File file = new File(path);
    	if(!file.exists()) {
    		boolean mkdir = file.mkdirs();
    		if(!mkdir) {
    			Log.d("ANDRO_ASYNC",context.getString(R.string.mkdir_error));
    			is_mkdir_error = true;
    		}
    	}
    	return path;
    }
    
    @Override
    protected String doInBackground(String... aurl) {
        int count = 0;
        InputStream input = null;
        OutputStream output = null;
        try {         
            URL url = new URL(aurl[0]);
            URLConnection connection = url.openConnection();
            connection.connect();
            // URLConnection reports -1 when the server sends no length, and then no progress is
            // published below.
            int lengthOfFile = connection.getContentLength();
            Log.d("ANDRO_ASYNC", "Lenght of file: " + lengthOfFile);
            // The greedy pattern strips everything up to the last slash, so a URL ending in
            // /music/song.mp3 is saved as the folder string with song.mp3 appended directly to it.
            filename = getMediaPath() + Pattern.compile("^.*/").matcher(url.toString()).replaceAll("");

            // Data comes from a second stream opened by url.openStream, not from the connection
            // used above to read the length.
            input = new BufferedInputStream(url.openStream());
            output = new FileOutputStream(filename);
            byte data[] = new byte[1024];
            long total = 0;
            while ((count = input.read(data)) != -1) {
                total += count;
                // Percent is recomputed after every chunk of up to 1 KB, e.g. 512000 of 1024000
                // bytes gives 50; the guard avoids dividing by zero or by -1.
                if(lengthOfFile > 0)
                	publishProgress("" + (int)(total*100/lengthOfFile));
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();
        } catch (Exception e) {
        	Log.d("DOWNLOAD_ERROR", String.valueOf(e.getMessage()));
        	sendError("doInBackground","MkDir error: "+ (is_mkdir_error ? "1" : "0") + "\n" +
    			"Filename: "+filename + "\n" + e.getMessage());
        	try {
        		if(output != null) output.close();
        		if(input != null) input.close();
        	} catch (IOException e1) {}
        	// The partial file is deleted only if the output stream was opened; filename is then
        	// cleared so onPostExecute skips marking and registering.
        	if(output != null) new File(filename).delete();
        	filename = null;
        }
        return null;
    }
    
    /**
     * Posts a form with the device model, the source and the message to the URL stored under
     * errlog in the activity's eCfg. A missing key or an empty URL skips the report, and network
     * failures are ignored. Only after a report has been attempted does a foreground task also
     * dismiss dialog 1 here.
     */
    public void sendError(String src, String msg) {
    	String errlog = "";
    	try {
    		errlog = context.eCfg.getString("errlog");
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
    	if(errlog == null || errlog.length()==0) return;
		HttpClient client = new DefaultHttpClient();
	    HttpPost post = new HttpPost(errlog);
    	try {
    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
    	    nameValuePairs.add(new BasicNameValuePair("model",Build.MODEL));
    	    nameValuePairs.add(new BasicNameValuePair("src",src));
    	    nameValuePairs.add(new BasicNameValuePair("msg",msg));
    	    post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    client.execute(post);
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
	    if(type>=0) context.dismissDialog(1);
    }

    @Override
    protected void onProgressUpdate(String... progress) {
    	try {
	    	int percent = Integer.parseInt(progress[0]);
	    	if(type>=0)
	    		context.mProgressDialog.setProgress(percent);
	    	else {
	    		// background download: report progress to the page every 5%
	    		if(percent % 5 == 0)
	    			context.mWebView.loadUrl(String.format("javascript:showBgProgress(%d,%s)",
	            		Math.abs(type),progress[0]));
	    	}
    	} catch(Exception e) {e.printStackTrace();}
    }

    @Override
    protected void onPostExecute(String unused) {
    	if(is_mkdir_error) Toast.makeText(context, R.string.mkdir_error, Toast.LENGTH_LONG).show();//add error mkdir alert
    	if(type>=0) {
    		context.dismissDialog(1);
    	} else {
    		// A progress of -1 tells the page that the background download for this song id has
    		// ended, whether or not it succeeded.
    		context.mWebView.loadUrl(String.format("javascript:showBgProgress(%d,-1)",Math.abs(type)));
    	}
    	if(filename == null) return;
    	// markAsLocal gets only the bare file name, while the activity's setRingtone gets the full
    	// path together with the type.
    	String fileName = filename.replaceAll(".*/", "");
    	context.markAsLocal(fileName);
    	context.setRingtone(filename,type);
    }
    
    /**
     * Registers the file in MediaStore as ringtone, notification, alarm and music, with the title
     * and duration taken from the activity's param JSON. If the title key is missing, neither
     * value is stored; if only duration is missing, the title is kept.
     */
    public void setRingtone(String filename) {
    	if(filename == null) return;
		File file = new File(filename);
		Log.d("SET_RINGTONE", filename + " exists: "+(file.exists() ? "1" : "0"));
		
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		try {
			values.put(MediaStore.MediaColumns.TITLE, context.param.getString("title"));
			values.put("duration", context.param.getString("duration"));
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, true);
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		Uri newUri = context.getContentResolver().insert(uri, values);
		int rtype = -1;
		// Types 0, 1 and 2 pick the default to replace; type 3 only shows the copied message, and
		// any other value leaves rtype at -1 so no default changes.
		switch(type) {
			case 0: rtype = RingtoneManager.TYPE_RINGTONE; break;
			case 1: rtype = RingtoneManager.TYPE_NOTIFICATION; break;
			case 2: rtype = RingtoneManager.TYPE_ALARM; break;
			case 3: 
				Toast.makeText(context,
					String.format(context.getString(R.string.msg_ringtone_copied), filename),
						Toast.LENGTH_LONG).show();
		}
		if(rtype>0) {
			RingtoneManager.setActualDefaultRingtoneUri(context, rtype, newUri);
	        Toast.makeText(context, context.getString(R.string.msg_ringtone_ready),
	        	Toast.LENGTH_LONG).show();
		}
    }
    
}
