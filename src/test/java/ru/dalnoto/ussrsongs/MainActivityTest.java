/*
 * Robolectric tests that drive MainActivity through its JavaScript bridge, as the page would. A
 * local HTTP server on a free port serves the songs folder for the whole class. Before each test,
 * binding returns a real PlayService binder, AsyncTasks run inline, and a media provider records
 * inserted rows. The "server" param is then pointed at the local server. The tests cover the page
 * load, the song list and local marks, playback, ringtone actions, background preload, error
 * reports, settings, the store link, toasts and exit.
 */
package ru.dalnoto.ussrsongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import ru.dalnoto.ussrsongs.ui.MainActivity;
import ru.dalnoto.ussrsongs.webview.JavaScriptInterface;
import songserver.SongServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static HttpServer server;
	private static String serverUrl;
	private Uri mediaRow;
	private ContentValues mediaValues;
	private MainActivity activity;
	private JavaScriptInterface bridge;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 picks a free port, and serverUrl records the port actually bound.
		server = SongServer.start(new File("stubs/songs"), 0);
		serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	// the phone's part: the bound service, AsyncTask on the calling thread, the media store
	@Before
	public void startApp() {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric has no real service to bind, so this hands back a created PlayService's
		// binder and onServiceConnected receives a real LocalBinder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayService.class),
			Robolectric.buildService(PlayService.class).create().get().onBind(null));
		// Running tasks inline makes each download happen inside the call that starts it. Work
		// they post still waits on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			// Records the values and returns id 1 appended to the URI; tests compare that row with
			// the default ringtone URI.
			public Uri insert(Uri uri, ContentValues values) { mediaValues = values; return mediaRow = ContentUris.withAppendedId(uri, 1); }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
			public String getType(Uri u) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		// setup() runs create, start and resume, so the page is loaded and the binding is in
		// place.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		bridge = (JavaScriptInterface) shadowOf(activity.mWebView).getJavascriptInterface("Android");
		// Only the bridge param changes: eCfg keeps config.json's own "server" value.
		bridge.setParam("server", serverUrl);
	}

	/**
	 * Fills the params the actions dialog uses, opens it for song id 5 and clicks an item, then
	 * idles the looper so posted results run. From the checks below: 1 sets the notification tone,
	 * 2 the alarm, 3 saves, and 4 toggles the favourite.
	 */
	private void act(String file, int item, boolean favourite) {
		bridge.setParam("title", "Kalinka");
		bridge.setParam("duration", "2000");
		bridge.setParam("file", file);
		bridge.ShowActionsDialog("Kalinka", 5, favourite);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String lastPageCall() {
		// The bridge calls the page with loadUrl("javascript:..."), so the last loaded URL is the
		// latest page call.
		return shadowOf(activity.mWebView).getLastLoadedUrl();
	}

	@Test
	public void startShowsPageWithBridgeServiceAndSettings() {
		assertEquals("file:///android_asset/html/index.html", lastPageCall());
		assertTrue(activity.mWebView.getSettings().getJavaScriptEnabled());
		assertNotNull(bridge);
		assertNotNull(activity.mService);
		// config.json's errlog uses port 8090, the song server's default port in main, not the
		// test server's port.
		assertEquals("http://127.0.0.1:8090/errlog", activity.eCfg.optString("errlog"));
	}

	@Test
	public void songListWordsLocalMarksAndScreen() throws Exception {
		assertEquals("katyusha.wav", new JSONArray(bridge.loadTextFile("songs.json")).getJSONObject(0).getString("file"));
		assertEquals("Favourites", bridge.getString("favorites"));
		assertTrue(bridge.ringFolder().endsWith("/"));
		assertFalse(bridge.isLocalFile2("katyusha.wav"));
		activity.markAsLocal("katyusha.wav");
		// Turns true after markAsLocal with no file on disk, so isLocalFile2 follows the saved
		// flag.
		assertTrue(bridge.isLocalFile2("katyusha.wav"));
		assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isMarkLocal("katyusha.wav"));
		assertTrue(bridge.getScreenSizeText().matches("\\d+x\\d+"));
		assertTrue(bridge.getScreenSizeInches() > 0);
	}

	@Test
	public void playbackRunsTwoSongsInTurn() {
		String first = serverUrl + "katyusha.wav", second = bridge.ringFolder() + "kalinka.wav";
		// MediaInfo(5000, 0) gives a 5000 ms duration, so length() returns 5000/1000 = 5. The
		// second source's 7000 ms gives 7.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second), new ShadowMediaPlayer.MediaInfo(7000, 0));
		bridge.setSrc(first);
		bridge.play();
		assertFalse(bridge.paused());
		bridge.setCurrentTime(3);
		// The seek completes through the main looper; after idling, the position of 3000 ms reads
		// as 3.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, bridge.currentTime());
		assertEquals(5, bridge.length());
		bridge.pause();
		assertTrue(bridge.paused());
		bridge.setSrc(second);
		// setSrc resets the player, so the position returns to 0 and the length comes from the new
		// source.
		assertEquals(0, bridge.currentTime());
		assertEquals(7, bridge.length());
	}

	@Test
	public void actionOnLocalSongSetsItAtOnce() throws Exception {
		new File(bridge.ringFolder()).mkdirs();
		// With the file already in the ringtone folder, the action sets the tone without a
		// download. No progress dialog is made, and the "Kalinka" title param reaches the media
		// row.
		Files.copy(new File("stubs/songs/kalinka.wav").toPath(), new File(bridge.ringFolder() + "kalinka.wav").toPath());
		act("kalinka.wav", 2, false);
		assertNull(activity.mProgressDialog);
		assertEquals("Kalinka", mediaValues.getAsString("title"));
		assertEquals(mediaRow, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
		assertEquals("The tone is set", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void actionDownloadsSavesMarksAndSetsTone() {
		act("katyusha.wav", 1, false);
		// katyusha.wav is not on disk, so the download runs with a progress dialog that ends at
		// 100 and is dismissed.
		assertEquals(100, activity.mProgressDialog.getProgress());
		assertFalse(activity.mProgressDialog.isShowing());
		assertTrue(bridge.isLocalFile("katyusha.wav"));
		assertTrue(bridge.isLocalFile2("katyusha.wav"));
		assertEquals(mediaRow, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
		assertEquals("The tone is set", ShadowToast.getTextOfLatestToast());
		// Item 3 only saves the file; the toast gives its full path.
		act("moscow_nights.wav", 3, false);
		assertEquals("Saved to " + bridge.ringFolder() + "moscow_nights.wav", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void favouriteItemCallsPage() {
		act("katyusha.wav", 4, true);
		// With favourite set, item 4 reads "Remove from favourites", and the click calls the
		// page's addToFavority2 with song id 5.
		assertEquals("Remove from favourites", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[4]);
		assertEquals("javascript:addToFavority2(5)", lastPageCall());
	}

	@Test
	public void preloadReportsProgressToPage() {
		bridge.preloadNextSong("3", "moscow_nights.wav");
		List<String> calls = new ArrayList<>();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Only the last loaded URL is kept, so running one posted task at a time records every
		// progress call. 100 comes before the final -1.
		while(!looper.isIdle()) {
			looper.runOneTask();
			calls.add(lastPageCall());
		}
		assertTrue(calls.contains("javascript:showBgProgress(3,100)"));
		assertEquals("javascript:showBgProgress(3,-1)", lastPageCall());
		assertTrue(bridge.isLocalFile2("moscow_nights.wav"));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void failedDownloadPostsErrorReport() throws Exception {
		// The song server prints each field of a POSTed report as "error report name: value".
		activity.eCfg.put("errlog", serverUrl + "errlog");
		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		// The capture spans only the preload call, since the inline task performs the download and
		// its report there; autoflush makes the text visible at once.
		System.setOut(new PrintStream(seen, true));
		try {
			bridge.preloadNextSong("4", "missing.wav");
		} finally {
			System.setOut(out);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(seen.toString().contains("error report model: robolectric"));
		assertTrue(seen.toString().contains("error report src: doInBackground"));
		assertTrue(seen.toString().contains("missing.wav"));
		// -1 ends the page's progress display after a failure too.
		assertEquals("javascript:showBgProgress(4,-1)", lastPageCall());
		assertFalse(bridge.isLocalFile2("missing.wav"));
		// the transfer breaks off: no part of the song is kept as a local file
		HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Length 0 sends a chunked response. Writing 2048 bytes and then throwing cuts the body
		// partway through.
		cut.createContext("/", ex -> { ex.sendResponseHeaders(200, 0); ex.getResponseBody().write(new byte[2048]); ex.getResponseBody().flush(); throw new IOException("cut"); });
		cut.start();
		bridge.setParam("server", "http://127.0.0.1:" + cut.getAddress().getPort() + "/");
		act("cut.wav", 1, false);
		cut.stop(0);
		// A download that breaks off leaves no file under that name.
		assertFalse(bridge.isLocalFile("cut.wav"));
	}

	@Test
	public void pageReadsSettingsAndChangesPage() {
		assertEquals("http://127.0.0.1:8090/", bridge.getEcfgString("server", "none"));
		// A missing key yields the given default.
		assertEquals("none", bridge.getEcfgString("missing", "none"));
		bridge.changePage("favorites");
		shadowOf(Looper.getMainLooper()).idle();
		// Changing the page produces two AdManager log lines under the tag "ADS".
		assertEquals(2, ShadowLog.getLogsForTag("ADS").size());
	}

	@Test
	public void storeButtonOpensMarket() {
		bridge.openInMarket("market://details?id=ru.dalnoto.ussrsongs");
		// openInMarket starts an ACTION_VIEW activity with the given URI as its data.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=ru.dalnoto.ussrsongs", intent.getDataString());
	}

	@Test
	public void toastShowsText() {
		bridge.showToast("Hello");
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exitFinishes() {
		bridge.closeApp();
		assertTrue(activity.isFinishing());
		// The first activity is already finishing, so quit() is tested on a fresh one.
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		((JavaScriptInterface) shadowOf(second.mWebView).getJavascriptInterface("Android")).quit();
		assertTrue(second.isFinishing());
	}
}
