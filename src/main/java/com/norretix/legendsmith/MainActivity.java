/*
 * Hosts one WebView that shows HTML content from the app's assets, with a JavaScript logging
 * bridge and a URL handler for external and content-root links. Startup runs two paths that meet
 * in startIfReady: the UI setup and, below KitKat, a background check for a copy of the assets
 * already unpacked in the files directory for the installed version. When that copy is missing or
 * stale, a setup page shows while the assets are copied out and a four-byte version code is
 * written beside them. Default.html is then loaded from the content root, which points at either
 * the bundled assets or the unpacked copy.
 */
package com.norretix.legendsmith;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends Activity {
	
	private WebView webView;
	private AdView adView;
	private Vibrator vibrator;
	private Toast toast;
	/**
	 * Time of the last back press that showed the quit prompt; starts at 0, so the first press
	 * always prompts.
	 */
	private long lastBackPressTime = 0;
	/**
	 * Cleared after the first Default.html finishes, so app.onAppLoaded runs once per activity.
	 */
	private boolean isNewLoad = true;
	private int toastDuration = 2000;
	/**
	 * Prefix used by getLocalUri; switched to the unpacked files directory when a copy is used.
	 */
	private String contentRoot = "file:///android_asset/";
	/**
	 * Startup flags read by startIfReady; each step sets its flags on the UI thread and then calls
	 * startIfReady, so the two startup paths may finish in either order.
	 */
	private boolean assetsNeedUnpacking;
	private boolean isUiReady;
	private boolean areAssetsUnpacked;
	private boolean hasLoadedContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
				
		super.onCreate(savedInstanceState);
		
		//start async task to check if we need to unpack assets
		beginCheckingAssets();
		
		//immediately set up the UI
		setupActivityUI();
		
	}
	
	private void setupActivityUI(){
		
		setContentView(R.layout.activity_main);
		
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		webView = (WebView) findViewById(R.id.webView);
		setupWebView(webView);
		
		adView = (AdView) findViewById(R.id.adView);
		
		// On KitKat and up areAssetsUnpacked is already true, so this call loads Default.html;
		// below that the async check calls startIfReady again when it finishes.
		isUiReady = true;
		startIfReady();
		
	}
	
	private void setupWebView(WebView webView){
		
		setupWebSettings(webView);
		
		//grant more database space whenever the current quota is exceeded
		webView.setWebChromeClient(new WebChromeClient(){
			
			@Override
			public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
					long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater){
				// Grants twice the estimated size, so a store that keeps growing asks again with a
				// larger request.
				quotaUpdater.updateQuota(estimatedSize * 2);
			}
			
		});
		
		//custom handler for certain urls
		webView.setWebViewClient(new WebViewClient(){
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				// Returning true stops the WebView from loading the URL itself.
				boolean handled = true;
				if (url.startsWith("x-http://") || url.startsWith("x-https://")){
					//start actual external browser for urls with the x- prefix
					Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url.substring(2)));
					startActivity(launchBrowser);
				} else if (url.startsWith("local:///")){
					//modify urls that have our custom tag so that they point into our content root
					view.loadUrl(getLocalUri(url.substring(9)));
				} else {
					handled = false;
				}
				return handled;
			}
			
			@Override
			public void onPageFinished(WebView view, String url){
				super.onPageFinished(view, url);
				// Fires only for the first finished page ending in Default.html, from either
				// content root, passing that page's URL to app.onAppLoaded.
				if (isNewLoad && url.endsWith("Default.html")){
					view.loadUrl("javascript:app.onAppLoaded('" + url + "')");
					isNewLoad = false;
				}
			}
			
		});
		
	}
	
	@SuppressLint("setJavaScriptEnabled")
	private void setupWebSettings(WebView webView){
		
		//basic webview settings
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		
		// Page scripts see JsDebugCalls as the global Debug, so Debug.log(msg) writes to the
		// Android log.
		webView.addJavascriptInterface(new JsDebugCalls(), "Debug");

		//need to do this to support local storage & state saving
		settings.setDatabasePath(getFullInternalPath("db"));
		// Database files go in the private directory returned by getFullInternalPath, which getDir
		// creates when absent.
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		
		//API 16 adds flags to disable cross-origin AJAX calls between local urls
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) Api16Helpers.enableUniversalAccess(settings);
		
	}
	
	/**
	 * Does nothing until the UI exists; while unpacking is needed it shows the bundled Setup.html
	 * and starts the copy, whose completion calls back here, and hasLoadedContent keeps
	 * Default.html from loading twice.
	 */
	private void startIfReady(){
		
		if (isUiReady){
			if (assetsNeedUnpacking){
				webView.loadUrl("file:///android_asset/Setup.html");
				startUnpackingAssets();
			} else if (!hasLoadedContent && areAssetsUnpacked){
				webView.loadUrl(getLocalUri("Default.html"));
				hasLoadedContent = true;
			}
		}
		
	}
	
	private String getFullInternalPath(String path){
		return getApplicationContext().getDir(path, Context.MODE_PRIVATE).getPath();
	}
	
	private String getLocalUri(String uri){
		return contentRoot + uri;
	}

	@Override
	public void onBackPressed(){
		// Page history comes first; the quit prompt appears only when the WebView cannot go back.
		if (webView.canGoBack()){
			webView.goBack();
		} else {
			
			if (toast != null) toast.cancel();
			
			// A press more than toastDuration (2000 ms) after the last prompt prompts again:
			// presses at 0 and 1500 ms quit, at 0 and 2500 ms the second only prompts.
			if (lastBackPressTime < System.currentTimeMillis() - toastDuration){
				lastBackPressTime = System.currentTimeMillis();
				toast = Toast.makeText(this, "Press back again to quit.", Toast.LENGTH_SHORT);
				toast.show();

				// vibrate on toast
				vibrator.vibrate(300);
			} else {
				super.onBackPressed();
			}
		}
	}
	
	@Override
	protected void onStart(){
		super.onStart();
	}
	
	@Override
	protected void onDestroy(){
		// adView is set only in setupActivityUI, hence the null check.
		if (adView != null){
			adView.removeAllViews();
			adView.destroy();
		}
		super.onDestroy();
	}
	
	private void beginCheckingAssets(){
		
		// From KitKat on the bundled assets are used in place and no check runs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			areAssetsUnpacked = true;
		} else {
			
			new AsyncTask<Object,Object,Object>(){
				
				@Override
				protected Object doInBackground(Object... params) {
					
					/*
					 * A .version file in the app's files dir records the version code the assets were unpacked for;
					 * when it matches the installed version and the unpacked assets exist, they are reused instead of
					 * being copied again.
					 */
					int apkVer = -1;
					try{
						 // If the lookup fails apkVer stays -1.
						 apkVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
					} catch (PackageManager.NameNotFoundException ex) { }
					
					File filesDir = getFilesDir();
					File verFile = new File(filesDir.getPath() + "/.version");
					
					if (verFile.exists()){
						
						byte[] verBuf = new byte[4];
						try{						
							FileInputStream verStream = new FileInputStream(verFile);
							try{
								// A short read leaves the remaining bytes at zero.
								verStream.read(verBuf);
							} finally {
								verStream.close();
							}
						} catch (IOException ex){
							// Null here makes onPostExecute request a fresh unpack.
							return null;
						}
										
						// Little-endian, as startUnpackingAssets writes it: bytes 05 01 00 00 give
						// 5 + 1 * 256 = 261.
						int astVer = ((verBuf[0] & 0xFF) | ((verBuf[1] & 0xFF) << 8) | ((verBuf[2] & 0xFF) << 16) | ((verBuf[3] & 0xFF) << 24));
						
						File assetsDir = new File(filesDir + "/assets");
						// The copy is reused only when its directory exists and the recorded
						// version equals the installed one.
						if (assetsDir.exists() && apkVer == astVer) return assetsDir.getPath();
						
					}
					
					return null;
					
				}
				
				@Override
				protected void onPostExecute(Object path){
					
					// A String result points contentRoot at the unpacked copy; null makes
					// startIfReady start an unpack.
					if (path instanceof String){
						contentRoot = "file://" + path + "/";
						areAssetsUnpacked = true;
					} else {
						assetsNeedUnpacking = true;
					}
					
					startIfReady();
					
				}
				
			}.execute();
			
		}
		
	}
	
	/**
	 * Copies every asset into filesDir/assets on a background thread, then records the version
	 * code in .version so a later start can reuse the copy.
	 */
	private void startUnpackingAssets(){
		
		new AsyncTask<Object,Object,Object>(){

			@Override
			protected Object doInBackground(Object... params) {
				
				File filesDir = getFilesDir();
				File assetsDir = new File(filesDir + "/assets");
				AssetManager am = getAssets();
				byte[] buffer = new byte[8192];
				
				try{
					
					// Clears any old copy so files dropped from the new assets do not linger.
					if (assetsDir.exists()) deleteRecursive(assetsDir);
					assetsDir.mkdirs();
					copyRecursive(am, buffer, "", assetsDir.getPath());
					
					// The version is written only after every file has been copied.
					int apkVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
					File verFile = new File(filesDir.getPath() + "/.version");
					if (verFile.exists()) verFile.delete();
					// Low byte first: 261 becomes 05 01 00 00.
					byte[] verBuf = new byte[]{(byte)(apkVer >> 0), (byte)(apkVer >> 8), (byte)(apkVer >> 16), (byte)(apkVer >> 24)};
					OutputStream verOut = new FileOutputStream(verFile.getPath());
					try{
						verOut.write(verBuf);
					} finally {
						verOut.close();
					}
					
				} catch (Exception ex) { return null; }
				
				return assetsDir.getPath();
				
			}
			
			@Override
			protected void onPostExecute(Object path){
				// On failure path is null and contentRoot keeps the bundled assets, so
				// Default.html still loads from there.
				areAssetsUnpacked = true;
				assetsNeedUnpacking = false;
				if (path != null) contentRoot = "file://" + path + "/";
				startIfReady();
			}
			
		}.execute();
		
	}
	
	/**
	 * Mirrors the asset tree under dstPath, sharing one buffer for all copies; entries that cannot
	 * be opened are treated as directories, created and walked in turn.
	 */
	private void copyRecursive(AssetManager am, byte[] buffer, String srcSubpath, String dstPath) throws IOException {
		
		for (String file : am.list(srcSubpath)){
			// Root entries use their bare name; deeper ones are joined as parent/name.
			String fullSubpath = srcSubpath != "" ? srcSubpath + "/" + file : file;
			String dstFile = dstPath + "/" + file;
			InputStream in = null;
			try{
				in = am.open(fullSubpath);
			} catch (IOException ex){
				//directories cannot be opened, so create them and recurse
				new File(dstFile).mkdir();
				copyRecursive(am, buffer, fullSubpath, dstFile);
				continue;
			}
			
			// Some hosts list nested paths ("images/a.png") at the root, so make the parent first.
			new File(dstFile).getParentFile().mkdirs();
			// Close both streams even when a read or write fails.
			try{
				OutputStream out = new FileOutputStream(dstFile);
				try{
					int nRead;
					while ((nRead = in.read(buffer)) != -1) out.write(buffer, 0, nRead);
					out.flush();
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		}
		
	}
    
	/**
	 * Children go first because a non-empty directory cannot be deleted.
	 */
	private void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory()) {
	        for (File child : fileOrDirectory.listFiles()) {
	            deleteRecursive(child);
	        }
	    }
	    fileOrDirectory.delete();
	}
	
	public class JsDebugCalls {
		
		@JavascriptInterface
		public void log(String msg){
			// Logged at verbose level under this tag.
			Log.v("LoL WebView", msg);
		}
		
	}

}
