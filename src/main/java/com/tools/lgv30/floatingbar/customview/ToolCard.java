/*
 * A shortcut pager whose item backgrounds are fully opaque and whose icons are tinted with the
 * theme's primary text color. The tint is applied when each page is built and, on a theme change,
 * to pages already built.
 */
package com.tools.lgv30.floatingbar.customview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.control.Shortcut;
import com.tools.lgv30.floatingbar.c.BarStyle;
import com.tools.lgv30.floatingbar.util.Constants;

import java.util.List;

public final class ToolCard extends ShortcutGroupView {

    public ToolCard(Context context, List<Shortcut> items, Shortcut.Category category, BarStyle theme) {
        super(context, items, category, theme);
    }

    @Override
    protected void setItemAlpha(GradientDrawable gradientDrawable) {
        // 255 is fully opaque, against 100 in the base class.
        gradientDrawable.setAlpha(255);
    }

    @Override
    public void setTheme(BarStyle style) {
        super.setTheme(style);
        if (style != null) {
            // Looks up icons by the "icon" plus order tags the adapter sets, for orders 0 to
            // LIMIT−1. Pages not currently built are skipped and get the tint from styleIcon when
            // they are built.
            for (int i = 0; i < Constants.LIMIT; i++) {
                View v = findViewWithTag("icon" + i);
                if (v != null) {
                    ImageView shortcutIcon = (ImageView) v.findViewById(R.id.icon);
                    shortcutIcon.setColorFilter(style.primaryTextColor);
                }
            }
        }
    }

    @Override
    protected void styleIcon(BarStyle style, ImageView imageView) {
        super.styleIcon(style, imageView);
        if (style != null) {
            // Without a style the icon keeps its own colors and only gets the base sizing.
            imageView.setColorFilter(style.primaryTextColor);
        }
    }

}
