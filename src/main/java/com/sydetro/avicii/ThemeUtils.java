/*
 * Reads colours and resource ids out of theme attributes, either from a context's current theme or
 * from a Theme built from a style resource with loadTheme, which getForegroundColor and blendColor
 * then read.
 */
package com.sydetro.avicii;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colours and themes read from theme attributes.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The colour a theme attribute of the context's theme gives.
	 */
	static int resolveColor(final Context context, final int attr) {
		final TypedArray values = context.obtainStyledAttributes(new int[]{attr});
		// An unset attribute gives the default 0, which is transparent black.
		final int color = values.getColor(0, 0);
		// The TypedArray is pooled, so it must be recycled once read and not used after.
		values.recycle();
		return color;
	}

	/**
	 * The resource a theme attribute of the context's theme refers to, or 0 when it refers to none.
	 */
	static int resolveResourceId(final Context context, final int attr) {
		final TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to the final value; resourceId stays 0
		// when that value is a literal rather than a resource.
		if (! context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId;
	}

	static Resources.Theme loadTheme(final Context context, final int themeRes) {
		final Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(themeRes, true);
		return theme;
	}

	/**
	 * The theme's primary text colour, the colour of its text and icons.
	 */
	static int getForegroundColor(final Resources.Theme theme) {
		return themeColor(theme, android.R.attr.textColorPrimary);
	}

	/**
	 * color blended half and half with the theme's secondary text colour: a quieter variant of it.
	 */
	static int blendColor(final Resources.Theme theme, final int color) {
		// Each ARGB channel is averaged: black 0xFF000000 with white gives 0xFF7F7F7F, as 127.5 is
		// truncated.
		return ColorUtils.blendARGB(color, themeColor(theme, android.R.attr.textColorSecondary), 0.5f);
	}

	private static int themeColor(final Resources.Theme theme, final int attr) {
		final TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
		final int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}
}
