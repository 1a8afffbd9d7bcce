/*
 * Static helpers that read values from an Android theme: resource ids through
 * Theme.resolveAttribute and colours through obtainStyledAttributes. getThemeColors first wraps
 * the context in a given theme, then reads two colours from it, using 0 for any that is unset.
 * selectTintColor takes those results and picks the first nonzero one.
 */
package com.mivorio.dev468896.app507411;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme attribute and colour lookups.
 */
public final class ThemeAttributes {

	/**
	 * The private constructor keeps the class from being instantiated.
	 */
	private ThemeAttributes() {
	}

	/** The resource an attribute of the context's theme points at, 0 when unset. */
	public static int getResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows attribute references down to the final value. resourceId is also 0
		// when the attribute resolves to a literal rather than to a resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** colorControlNormal of the theme, white when unset. */
	public static int getControlColor(Context context) {
		return getColor(context, R.attr.colorControlNormal, Color.WHITE);
	}

	/** textColorSecondary of the theme, or the fallback when unset. */
	public static int getSecondaryColor(Context context, int fallback) {
		return getColor(context, android.R.attr.textColorSecondary, fallback);
	}

	/** textColorPrimary and colorControlNormal of a theme; 0 for each one unset. */
	public static int[] getThemeColors(Context context, int themeResId) {
		// A new wrapper is made on each call, and it starts from the base context's theme.
		// Attributes that the given theme does not set therefore come from the base theme.
		Context themed = getThemedContext(context, themeResId);
		return new int[] { getColor(themed, android.R.attr.textColorPrimary, 0), getColor(themed, R.attr.colorControlNormal, 0) };
	}

	/** The first colour that is set, or translucent white. */
	public static int selectTintColor(int[] colors) {
		for (int color : colors) {
			// 0 counts as unset, so fully transparent black is never chosen. For example, {0,
			// 0xFF336699} gives 0xFF336699, while an empty or all-zero array falls through to the
			// default.
			if (color != 0) {
				return color;
			}
		}
		return 0xDFFFFFFF;
	}

	/** A colour attribute of the context's theme, or the fallback when unset. */
	static int getColor(Context context, int attr, int fallback) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, fallback);
		} finally {
			// Recycling in finally returns the TypedArray even when getColor throws, for instance
			// on an attribute that is not a colour.
			a.recycle();
		}
	}
}
