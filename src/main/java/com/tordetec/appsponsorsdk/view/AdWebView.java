/*
 * A WebView set up to show ad content: JavaScript and plugins are on, scroll bars are hidden,
 * drags cannot scroll it, and it uses wrap-content RelativeLayout params.
 */
package com.tordetec.appsponsorsdk.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class AdWebView extends WebView {

    public AdWebView(Context context) {
        super(context);

        setId(258);
        setScrollContainer(false);
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        // Returning true only for ACTION_MOVE consumes drags so the page does not scroll, while
        // taps and other events still reach the WebView.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
    }

}
