/*
 * Lets pages loaded from file URLs read other file URLs and any origin, through WebView settings
 * available from API 16.
 */
package com.norretix.legendsmith;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebSettings;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class Api16Helpers {

	public static void enableUniversalAccess(WebSettings settings){
		settings.setAllowUniversalAccessFromFileURLs(true);
		settings.setAllowFileAccessFromFileURLs(true);
	}
	
}
