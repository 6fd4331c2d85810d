/*
 * An image button pinned to the top-right of a FrameLayout parent. It shows the shared close image
 * from Drawables enlarged by 1.4, and the view is sized larger than that image, so the touchable
 * area is bigger than the drawn icon.
 */
package com.tordetec.appsponsorsdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

public class CloseButton extends ImageButton {

    private static final float BUTTON_EXTRA_PIXELS = 50;


    /**
     * Each constructor runs init, so buttons built in code and buttons inflated from XML get the
     * same layout and image.
     */
    public CloseButton(final Context context) {
        super(context);
        init();
    }

    public CloseButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CloseButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        this.setLayoutParams(layoutParams);

        setBackgroundColor(Color.TRANSPARENT);

        BitmapDrawable bd = Drawables.CLOSE_BUTTON_SMALL.decodeImage(getContext());
        Bitmap b = bd.getBitmap();
        // Both sides are multiplied by 1.4 and truncated, so a 40-pixel width becomes 56. The raw
        // bitmap pixels are used, so the drawable's target density has no effect here; false turns
        // off filtering.
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, (int)(bd.getBitmap().getWidth()*1.4), (int)(bd.getBitmap().getHeight()*1.4), false);
        setImageDrawable(new BitmapDrawable(getResources(), bitmapResized));

        // Must follow setLayoutParams above, or getLayoutParams() is null. A 56-pixel image gives a
        // 106-pixel view.
        getLayoutParams().height = (int) (bitmapResized.getHeight() + BUTTON_EXTRA_PIXELS);
        getLayoutParams().width  = (int) (bitmapResized.getWidth() + BUTTON_EXTRA_PIXELS);
    }
}
