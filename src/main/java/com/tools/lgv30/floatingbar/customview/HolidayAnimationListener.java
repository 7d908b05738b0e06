/*
 * Reacts to the start of the bar's expand animation. If the bar's holidayDecorator flag is off but
 * the stored KEY_HOLIDAY_DECORATOR setting now reads "true", it turns the flag on, shows the
 * decorator icon, paints a red stroke at the stored opacity and broadcasts the change. It then
 * reports onExpanded to the bar's listener, if one is set, whether or not the decorator branch
 * ran. The other three callbacks do nothing.
 */
package com.tools.lgv30.floatingbar.customview;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.graphics.ColorUtils;
import android.view.View;

import com.tools.lgv30.floatingbar.provider.ShortcutCache;

public final class HolidayAnimationListener implements Animator.AnimatorListener
{
    final Lgv30BarView barView;

    public HolidayAnimationListener(Lgv30BarView parent)
    {
        barView = parent;
    }

    @Override
    public void onAnimationCancel(Animator animation)
    {
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
    }

    @Override
    public void onAnimationRepeat(Animator animation)
    {
    }

    @Override
    public void onAnimationStart(Animator animation)
    {

        // The empty branch keeps an already-on decorator as it is, so only an off-to-on change is
        // handled.
        if (barView.holidayDecorator)
        {

        }
        else if ("true".equals(ShortcutCache.getValue(barView.getContext(),
        		"KEY_HOLIDAY_DECORATOR", "false")))
        {
        	
            // Decorator got enabled from settings

            barView.holidayDecorator = true;
            barView.decoratorIcon.setVisibility(View.VISIBLE);
            GradientDrawable shape = (GradientDrawable) barView.shortcutView.getBackground();
            int opacity = Integer.parseInt(ShortcutCache.getValue(barView.getContext(),
            		"KEY_OPACITY", "95"));
            // KEY_OPACITY is a percentage scaled to an alpha byte: the default 95 gives 95 * 255 /
            // 100 = 242.
            int alpha = opacity * 255 / 100;
            shape.setStroke(barView.strokeWidth, ColorUtils.setAlphaComponent(Color.RED, alpha));

            // Broadcast that the holiday decorator is on
            Intent intent = new Intent();
            intent.setAction("com.tools.lgv30.floatingbar.TOOGLE_HOLIDAY");
            intent.putExtra("enable", true);
            barView.getContext().sendBroadcast(intent);
        }
        // The slide is only starting here, so onExpanded fires at the start of the animation, not
        // when it ends.
        if (barView.collapseExpandListener != null)
        {
            barView.collapseExpandListener.onExpanded();
        }
    }
}
