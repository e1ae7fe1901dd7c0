/*
 * Looks up the app's label: getTitleResId reads its resource id from the application info, and
 * getTitle turns an id into text.
 */
package com.sydetro.avicii;

import android.content.Context;

/**
 * The app's title, which a share names when there is no track to name.
 */
final class TitleResolver {

	private TitleResolver() {
	}

	/**
	 * The resource id of the app's label.
	 */
	static int getTitleResId(final Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getTitle(final Context context, final int resId) {
		return context.getString(resId);
	}
}
