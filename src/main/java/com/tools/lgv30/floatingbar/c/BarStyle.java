/*
 * Resolves a bar colour theme from a style resource into four public colour fields plus the style
 * id, using built-in default colours for any attribute the style leaves out; the constructor loads
 * at once, and loadStyle can be called again to switch styles.
 */
package com.tools.lgv30.floatingbar.c;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;

import com.tools.lgv30.floatingbar.R;

public final class BarStyle {
	public int styleRes;
	public int primaryTextColor;
	public int secondaryTextColor;
	public int backgroundColor;
	public int strokeColor;

	public BarStyle(Context context, int styleId) {
		loadStyle(context, styleId);
	}

	public final void loadStyle(Context context, int styleId) {
		TypedArray array = context.obtainStyledAttributes(styleId, new int[]{
				R.attr.barBgColor,
				R.attr.barStrokeColor,
				R.attr.barTextColorPrimary,
				R.attr.barTextColorSecondary
		});
		// Indices 0 to 3 follow the order of the attribute array passed above.
		backgroundColor = array.getColor(0, ContextCompat.getColor(context, R.color.bar_def_bg_color));
		strokeColor = array.getColor(1, ContextCompat.getColor(context, R.color.bar_def_stroke_color));
		primaryTextColor = array.getColor(2, ContextCompat.getColor(context, R.color.bar_def_pri_text));
		secondaryTextColor = array.getColor(3, ContextCompat.getColor(context, R.color.bar_def_second_text));
		array.recycle();
		styleRes = styleId;
	}
}
