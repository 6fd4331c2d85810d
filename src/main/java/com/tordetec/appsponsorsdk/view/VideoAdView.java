/*
 * A VideoView subclass with no added behavior. Its constructors only forward context, attributes
 * and style, so it works from code or XML layouts.
 */
package com.tordetec.appsponsorsdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class VideoAdView extends VideoView {
    public VideoAdView(Context context) {
        super(context);
    }

    public VideoAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
