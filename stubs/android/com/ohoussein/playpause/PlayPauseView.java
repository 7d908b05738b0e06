/*
 * Stand-in for PlayPauseView (com.ohoussein.playpause), which no registry serves here:
 * a round button that shows a play triangle or two pause bars on a circle of the given colour.
 * Only the members the app calls; the state is also given as the content description.
 */
package com.ohoussein.playpause;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class PlayPauseView extends View {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint symbolPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean play = true;

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(Color.GRAY);
        symbolPaint.setColor(Color.WHITE);
        setContentDescription("play");
    }

    /** isPlay true shows the play symbol, false the pause symbol. */
    public void change(boolean isPlay) {
        play = isPlay;
        setContentDescription(play ? "play" : "pause");
        invalidate();
    }

    /** Switches between play and pause; this stand-in does not animate. */
    public void toggle(boolean withAnim) {
        change(!play);
    }

    public void setColorInternal(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = Math.min(w, h) / 2f;
        canvas.drawCircle(w / 2, h / 2, r, circlePaint);
        if (play) {
            Path triangle = new Path();
            triangle.moveTo(w / 2 - r / 3, h / 2 - r / 2);
            triangle.lineTo(w / 2 - r / 3, h / 2 + r / 2);
            triangle.lineTo(w / 2 + r / 2, h / 2);
            triangle.close();
            canvas.drawPath(triangle, symbolPaint);
        } else {
            canvas.drawRect(w / 2 - r / 2, h / 2 - r / 2, w / 2 - r / 6, h / 2 + r / 2, symbolPaint);
            canvas.drawRect(w / 2 + r / 6, h / 2 - r / 2, w / 2 + r / 2, h / 2 + r / 2, symbolPaint);
        }
    }
}
