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

import app.ember.MainActivity;

import com.telrobex.app.GameView;

@RunWith(RobolectricTestRunner.class)
public class LaunchMainActivity {
    @Test
    public void launch() {
        ShadowLog.stream = System.out;
        Application application = RuntimeEnvironment.getApplication();
        PlayBillingStandIn.register(application);
        Host.prepareDevice(application);
        System.out.println("== Voxel stand-in server at " + Host.voxel().getBaseUrl());
        System.out.println("== ad stand-in server at " + Host.ads().getBaseUrl());
        System.out.println("== launching app.ember.MainActivity: create, start, resume, shown");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        ViewGroup views = (ViewGroup) Host.find(activity.getWindow().getDecorView(), GameView.class).getParent();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < views.getChildCount(); i++) {
            shown.append(i > 0 ? ", " : "").append(views.getChildAt(i).getClass().getName());
        }
        System.out.println("== MainActivity is resumed, showing " + views.getClass().getSimpleName() + "[" + shown + "]");
    }
}
