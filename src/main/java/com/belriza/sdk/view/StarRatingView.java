/*
 * Draws a fixed row of five stars, each in a square of the given pixel size. Each star is painted
 * grey, then painted gold again, clipped to the part of the rating that star covers. setRating
 * clamps the value and asks for a redraw.
 */
package com.belriza.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Five stars, filled up to the rating (0 to 5, in halves and fractions).
 */
public class StarRatingView extends View {
    private static final int STAR_COUNT = 5;

    private final int mStarSize;
    private final Paint mFilled = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mEmpty = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mRating;

    public StarRatingView(Context context, int starSizePx) {
        super(context);
        mStarSize = starSizePx;
        mFilled.setColor(Color.parseColor("#FFFFC107"));
        mEmpty.setColor(Color.parseColor("#FF777777"));
    }

    public void setRating(float rating) {
        // Clamped to 0..5: -1 becomes 0 and 7 becomes 5.
        mRating = Math.max(0, Math.min(STAR_COUNT, rating));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always reports five stars wide and one star tall, whatever the parent's measure specs
        // allow.
        setMeasuredDimension(mStarSize * STAR_COUNT, mStarSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path star = starPath();
        for (int i = 0; i < STAR_COUNT; i++) {
            canvas.save();
            canvas.translate(i * mStarSize, 0);
            canvas.drawPath(star, mEmpty);
            // The share of star i to fill: for a rating of 3.5, stars 0 to 2 get 1, star 3 gets
            // 0.5 and star 4 gets 0.
            float fill = Math.max(0, Math.min(1, mRating - i));
            if (fill > 0) {
                // The clip keeps only the left part of the gold star; the save and restore around
                // each star undo both the clip and the translation.
                canvas.clipRect(0, 0, mStarSize * fill, mStarSize);
                canvas.drawPath(star, mFilled);
            }
            canvas.restore();
        }
    }

    private Path starPath() {
        Path path = new Path();
        float r = mStarSize / 2f;
        // Ten points alternate between outer points at radius r and inner points at 0.4 r, 36
        // degrees apart. They start at minus 90 degrees, so the first point is at the top of the
        // square.
        for (int i = 0; i < 10; i++) {
            double angle = Math.PI / 5 * i - Math.PI / 2;
            float radius = i % 2 == 0 ? r : r * 0.4f;
            float x = r + (float) (radius * Math.cos(angle));
            float y = r + (float) (radius * Math.sin(angle));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        return path;
    }
}
