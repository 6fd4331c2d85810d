/*
 * Builds the buttons and measurements that overlays share, so their colors, sizes and pressed
 * states match. Every button starts from createButton: white, centred, uncapitalised text over a
 * state list that switches to one pressed color. createSolidButton then swaps that background for
 * rounded shapes. Sizes are given in dp or sp for phone or tablet, and dpToPixels turns them into
 * pixels.
 */
package com.belriza.util;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

/**
 * The look shared by the SDK's overlays: sizes, buttons, text shadow and animation curve.
 */
public class UIHelper {
    /** Color of the close buttons' background. */
    public static final int CLOSE_COLOR = Color.parseColor("#99000000");

    private static final int BUTTON_COLOR = Color.parseColor("#66000000");
    private static final int SOLID_BUTTON_COLOR = Color.parseColor("#FF2E8B57");
    private static final int PRESSED_COLOR = Color.parseColor("#FF555555");

    public static int dpToPixels(DisplayMetrics metrics, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 44 dp at density 2.625 is
        // 115.5 and becomes 116.
        return (int) (metrics.density * dp + 0.5f);
    }

    public static TimeInterpolator getInterpolator() {
        // Returns a new interpolator on each call; a factor above 1 makes the motion ease out more
        // sharply than the default.
        return new DecelerateInterpolator(1.5f);
    }

    /**
     * @return a translucent text button
     */
    public static Button createButton(Context context) {
        return createButton(context, BUTTON_COLOR);
    }

    /**
     * @return a text button with the given background color, lighter while pressed
     */
    public static Button createButton(Context context, int color) {
        Button button = new Button(context);
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        // Keeps the label exactly as given instead of the theme's all-caps button text.
        button.setAllCaps(false);
        button.setBackground(createStates(new ColorDrawable(color), new ColorDrawable(PRESSED_COLOR)));
        return button;
    }

    /**
     * @return an opaque, rounded call-to-action button
     */
    public static Button createSolidButton(Context context) {
        Button button = createButton(context);
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(SOLID_BUTTON_COLOR);
        // The pressed shape copies this corner radius, so the outline does not change on touch.
        normal.setCornerRadius(dpToPixels(context.getResources().getDisplayMetrics(), 4));
        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(PRESSED_COLOR);
        pressed.setCornerRadius(normal.getCornerRadius());
        button.setBackground(createStates(normal, pressed));
        // The int overload of setTextSize is read as sp, so the phone size of 16 scales with the
        // user's font setting.
        button.setTextSize(getFontSize(false));
        return button;
    }

    private static Drawable createStates(Drawable normal, Drawable pressed) {
        StateListDrawable states = new StateListDrawable();
        // Order matters: a StateListDrawable uses the first state that matches, and the empty set
        // matches everything, so the pressed entry has to come first.
        states.addState(new int[] {android.R.attr.state_pressed}, pressed);
        states.addState(new int[] {}, normal);
        return states;
    }

    /**
     * @return the text size in sp
     */
    public static int getFontSize(boolean isTablet) {
        return isTablet ? 24 : 16;
    }

    /**
     * @return the button height in dp
     */
    public static int getButtonHeight(boolean isTablet) {
        return isTablet ? 60 : 44;
    }

    public static void applyShadow(TextView textView) {
        textView.setShadowLayer(2f, 1f, 1f, Color.BLACK);
    }
}
