// Run by the Launcher: Robolectric's part of the start, in its Android sandbox.
package com.ember.host;

import android.app.Application;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import app.ember.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchMainActivity {
    @Test
    public void launch() throws InterruptedException {
        ShadowLog.stream = System.out;
        Application application = RuntimeEnvironment.getApplication();
        PlayBillingStandIn.register(application);
        System.out.println("== launching app.ember.MainActivity: create, start, resume");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        settle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup views = (ViewGroup) content.getChildAt(0);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < views.getChildCount(); i++) {
            shown.append(i > 0 ? ", " : "").append(views.getChildAt(i).getClass().getName());
        }
        System.out.println("== MainActivity is resumed, showing " + views.getClass().getSimpleName() + "[" + shown + "]");
    }

    /** Runs the main looper until the work started on other threads has come back to it. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            ShadowLooper.shadowMainLooper().idle();
            Thread.sleep(20);
        }
        ShadowLooper.shadowMainLooper().idle();
    }
}
