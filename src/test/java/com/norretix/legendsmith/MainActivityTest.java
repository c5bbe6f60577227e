/*
 * Checks MainActivity under Robolectric by starting it, idling the main looper and reading the
 * WebView's shadow: the last loaded URL, its clients, its settings and its JavaScript interfaces.
 * Most tests share the start, webView and lastUrl helpers and call the clients' callbacks directly
 * to act as the WebView would. startBelow19 instead fakes API 18 and versionCode 258 to follow the
 * asset-unpacking path, running AsyncTask work in steps so each URL change is seen.
 * versionFileDecidesUnpacking calls it twice, and the second run depends on the files and .version
 * left by the first.
 */
package com.norretix.legendsmith;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.ads.AdView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The page a normal start loads from the APK's assets; on API 18 the unpacked copy under the
	 * files directory is loaded instead.
	 */
	private static final String DEFAULT = "file:///android_asset/Default.html";

	/**
	 * startBelow19 unpacks assets under assets/ here and keeps the .version marker at this
	 * directory's root.
	 */
	private final File files = RuntimeEnvironment.getApplication().getFilesDir();

	private MainActivity start(){
		// setup() takes the activity through create, start, resume and visible; the idle then runs
		// work posted during startup before any assertion reads the WebView.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private WebView webView(MainActivity activity){
		return (WebView) activity.findViewById(R.id.webView);
	}

	private String lastUrl(MainActivity activity){
		return shadowOf(webView(activity)).getLastLoadedUrl();
	}

	@Test
	public void startShowsWebViewOverBannerAndLoadsDefault(){
		MainActivity activity = start();
		View banner = activity.findViewById(R.id.adView);
		LinearLayout root = (LinearLayout) banner.getParent();
		assertTrue(banner instanceof AdView);
		// Order matters: the WebView must be the first child and the banner the second of the same
		// LinearLayout.
		assertEquals(webView(activity), root.getChildAt(0));
		assertEquals(banner, root.getChildAt(1));
		assertEquals(DEFAULT, lastUrl(activity));
	}

	@Test
	public void appLoadedIsCalledOnceForDefaultOnly(){
		MainActivity activity = start();
		WebView webView = webView(activity);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Loading about:blank makes it the last URL, so any javascript: load the client makes
		// afterwards shows up as a change.
		webView.loadUrl("about:blank");
		// Setup.html finishing must not call onAppLoaded, so the last URL stays about:blank.
		client.onPageFinished(webView, "file:///android_asset/Setup.html");
		assertEquals("about:blank", lastUrl(activity));
		client.onPageFinished(webView, DEFAULT);
		assertEquals("javascript:app.onAppLoaded('" + DEFAULT + "')", lastUrl(activity));
		// A second finish of Default.html leaves about:blank in place, which shows onAppLoaded
		// fires only on the first finish.
		webView.loadUrl("about:blank");
		client.onPageFinished(webView, DEFAULT);
		assertEquals("about:blank", lastUrl(activity));
	}

	@Test
	public void xHttpLinkOpensBrowser(){
		MainActivity activity = start();
		WebView webView = webView(activity);
		// The x- prefix is dropped and the rest goes to a browser via ACTION_VIEW; returning true
		// keeps the WebView from loading it itself.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "x-http://example.com/a"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.com/a", intent.getDataString());
	}

	@Test
	public void linkPrefixesPickTheHandler(){
		MainActivity activity = start();
		WebView webView = webView(activity);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(webView, "x-https://example.com/b"));
		assertEquals("https://example.com/b", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(client.shouldOverrideUrlLoading(webView, "local:///pages/list.html"));
		assertEquals("file:///android_asset/pages/list.html", lastUrl(activity));
		// Plain http and unknown x- schemes return false, leaving the WebView to load them; the
		// client starts no activity and loads no URL for them.
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://example.com/c"));
		assertFalse(client.shouldOverrideUrlLoading(webView, "x-ftp://example.com/d"));
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		assertEquals("file:///android_asset/pages/list.html", lastUrl(activity));
	}

	@Test
	public void backKeyGoesBackThenWarnsThenCloses(){
		MainActivity activity = start();
		// With history, a press goes back once and shows no toast.
		shadowOf(webView(activity)).setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		shadowOf(webView(activity)).setCanGoBack(false);
		// With no history, the first press warns and vibrates for 300 ms instead of closing;
		// another press inside the window finishes.
		activity.onBackPressed();
		assertEquals("Press back again to quit.", ShadowToast.getTextOfLatestToast());
		assertEquals(300, shadowOf(activity.getSystemService(android.os.Vibrator.class)).getMilliseconds());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyAfterTwoSecondsWarnsAgain() throws Exception {
		MainActivity activity = start();
		activity.onBackPressed();
		// The window is timed with the wall clock, which the host does not fake.
		Thread.sleep(2100);
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		// Two toasts and no finish: the 2.1 s pause passes the two-second window, so the second
		// press counts as a first press again.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void debugLogReachesTheLog(){
		MainActivity activity = start();
		// Pages reach this object by the name Debug, and its log calls land in the log under the
		// tag LoL WebView.
		Object debug = shadowOf(webView(activity)).getJavascriptInterface("Debug");
		((MainActivity.JsDebugCalls) debug).log("hello from page");
		assertEquals("hello from page", ShadowLog.getLogsForTag("LoL WebView").get(0).msg);
	}

	@Test
	public void webStorageIsOnAndQuotaDoubles(){
		MainActivity activity = start();
		WebSettings settings = webView(activity).getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		assertTrue(settings.getDomStorageEnabled());
		assertTrue(settings.getDatabaseEnabled());
		// Web databases live in the app's private db directory.
		assertEquals(activity.getDir("db", 0).getPath(), settings.getDatabasePath());
		assertTrue(settings.getAllowFileAccessFromFileURLs());
		assertTrue(settings.getAllowUniversalAccessFromFileURLs());
		AtomicLong quota = new AtomicLong();
		shadowOf(webView(activity)).getWebChromeClient()
				.onExceededDatabaseQuota(DEFAULT, "db", 1000, 5000, 1000, quota::set);
		// 10000 is twice the estimated size 5000; twice the current quota or the total would give
		// 2000.
		assertEquals(10000, quota.get());
	}

	@Test
	public void bannerIsEmptiedAndDestroyedWithActivity(){
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		AdView banner = (AdView) controller.get().findViewById(R.id.adView);
		// This child lets the test see that destroying the activity empties the banner as well as
		// calling destroy on it.
		banner.addView(new View(controller.get()));
		controller.pause().stop().destroy();
		assertEquals(0, banner.getChildCount());
		assertEquals("destroyed", ShadowLog.getLogsForTag("AdView").get(0).msg);
	}

	/**
	 * Starts MainActivity as on API 18 with versionCode 258, running each AsyncTask step by step;
	 * returns the URLs the WebView loaded, in order.
	 */
	private List<String> startBelow19(){
		// SDK_INT is a static field, so it is restored in finally; otherwise later tests in the
		// same runtime would also see 18.
		int sdk = Build.VERSION.SDK_INT;
		PausedExecutorService executor = new PausedExecutorService();
		// AsyncTask work is queued on this paused executor, so the loop below runs it in steps and
		// can see intermediate URLs such as Setup.html.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
		List<String> urls = new ArrayList<>();
		try {
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
			// versionCode 258 is the number the unpacking compares against the stored .version
			// file.
			shadowOf(controller.get().getPackageManager())
					.getInternalMutablePackageInfo(controller.get().getPackageName()).versionCode = 258;
			MainActivity activity = controller.setup().get();
			// Runs until neither the executor nor the main looper has work; a URL is recorded only
			// when it differs from the last one recorded, so repeats collapse.
			while (executor.runAll() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()){
				shadowOf(Looper.getMainLooper()).idle();
				String url = lastUrl(activity);
				if (urls.isEmpty() || !urls.get(urls.size() - 1).equals(url)) urls.add(url);
			}
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		return urls;
	}

	@Test
	public void assetsBelowApi19AreUnpackedThenLoaded() throws Exception {
		// Setup.html is shown while unpacking runs; then Default.html is loaded from the unpacked
		// copy under files/assets.
		assertEquals(Arrays.asList("file:///android_asset/Setup.html", "file://" + files + "/assets/Default.html"), startBelow19());
		assertTrue(new File(files, "assets/Setup.html").exists());
		// Low byte first: 258 is 02 01 00 00.
		assertArrayEquals(new byte[]{2, 1, 0, 0}, Files.readAllBytes(new File(files, ".version").toPath()));
	}

	@Test
	public void versionFileDecidesUnpacking() throws Exception {
		// 00 00 01 02 is 258 read high byte first, so it must not match.
		Files.write(new File(files, ".version").toPath(), new byte[]{0, 0, 1, 2});
		File stale = new File(files, "assets/stale.html");
		stale.getParentFile().mkdirs();
		stale.createNewFile();
		// A mismatched version forces a fresh unpack: Setup.html shows first, and files left in
		// the old copy are removed.
		assertEquals("file:///android_asset/Setup.html", startBelow19().get(0));
		assertFalse(stale.exists());
		// Now .version matches and the copy exists: it is reused without Setup.html.
		assertEquals(Arrays.asList("file://" + files + "/assets/Default.html"), startBelow19());
	}

}
