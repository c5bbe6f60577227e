/*
 * Stand-in for the ad SDK's banner, which no registry serves: ads are not rebuilt here. It is a
 * plain view that the layout can inflate, with the members MainActivity calls, and shows no ad.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	/**
	 * Frees the banner; the stand-in holds nothing, so it only logs.
	 */
	public void destroy(){
		// Only logs here, whereas the SDK's AdView.destroy releases the banner and its ad
		// resources.
		Log.i("AdView", "destroyed");
	}

}
