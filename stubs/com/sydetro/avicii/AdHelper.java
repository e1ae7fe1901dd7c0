package com.sydetro.avicii;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A stand-in for the ad SDK, which cannot be had here: it loads no ads and leaves the ad
 * layout empty.
 */
final class AdHelper {

	private AdHelper() {
	}

	/**
	 * Would load a content ad into adLayout (which may be null).
	 */
	static void loadContentAd(final Activity activity, final LinearLayout adLayout) {
	}

	/**
	 * Would refresh the loaded ads.
	 */
	static void refresh() {
	}
}
