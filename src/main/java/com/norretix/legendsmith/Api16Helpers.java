package com.norretix.legendsmith;

import android.annotation.TargetApi;
import android.webkit.WebSettings;

@TargetApi(16)
class Api16Helpers {

	/**
	 * Lets pages loaded from file URLs reach other file URLs and origins.
	 */
	public static void enableUniversalAccess(WebSettings settings){
		settings.setAllowUniversalAccessFromFileURLs(true);
		settings.setAllowFileAccessFromFileURLs(true);
	}
	
}
