// Stand-in for com.google.ads.AdSize of the legacy AdMob SDK (an ad service; no registry serves it).
// Plain stand-in: only the members the app calls. The SDK names its standard banner size "a".
package com.google.ads;

public final class AdSize {

	/** The standard banner. */
	public static final AdSize a = new AdSize();

	private AdSize() {
	}
}
