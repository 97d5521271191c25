// Stand-in for com.iflytek.ui.config.MscConfig of the iFlytek cloud speech (MSC) SDK (no registry serves it).
// Plain stand-in: only the members the app calls; no cloud service is reached.
package com.iflytek.ui.config;

import android.content.Context;

import org.json.JSONObject;

public class MscConfig {
	private String version = "0";

	/** A config as the server sends it: JSON with its version under "ver". */
	public MscConfig(byte[] content) {
		try {
			version = new JSONObject(new String(content, "UTF-8")).optString("ver", "0");
		} catch (Exception e) {
			version = "0";
		}
	}

	/** The built-in default config. */
	public MscConfig(Context context) {
	}

	public String getVersion() {
		return version;
	}
}
