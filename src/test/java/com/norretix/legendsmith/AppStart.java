/*
 * Drives MainActivity through create, start and resume under Robolectric, drains the main looper
 * so posted work runs, then prints the URL the WebView last loaded.
 */
package com.norretix.legendsmith;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric, the host here, starts MainActivity and this prints the URL that the
 * WebView loaded. Named unlike a test, so the test run leaves it out; run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start(){
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
		// Without this idle, work MainActivity posted to the main thread has not yet run, so the
		// printed URL could be stale or null.
		shadowOf(Looper.getMainLooper()).idle();
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
	}

}
