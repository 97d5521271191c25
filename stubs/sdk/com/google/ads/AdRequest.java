// Stand-in for com.google.ads.AdRequest of the legacy AdMob SDK (an ad service; no registry serves it).
// Plain stand-in: only the members the app calls (the no-argument constructor).
package com.google.ads;

public class AdRequest {

	public AdRequest() {
	}
}
