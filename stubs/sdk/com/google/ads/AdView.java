// Stand-in for com.google.ads.AdView of the legacy AdMob SDK (an ad service; no registry serves it).
// Plain stand-in: only the members the app calls. The real view fetches a banner from the ad
// service; there is no ad service here, so the view stays empty.
package com.google.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	/** Asks for an ad; with no ad service nothing arrives, so nothing is shown. */
	public void loadAd(AdRequest request) {
	}
}
