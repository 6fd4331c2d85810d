/*
 * Draws a see-through black disc centred in the view.
 */
package com.tordetec.appsponsorsdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A filled circle behind the video's countdown text.
 */
public class CircleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleView(Context context) {
        super(context);
        // The colour is ARGB: alpha 0x99 over black, so what lies behind shows through.
        paint.setColor(Color.parseColor("#99000000"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Using the smaller side keeps the circle inside the view: a 100 by 60 view gets radius
        // 30, centred at (50, 30).
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
