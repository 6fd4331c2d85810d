/*
 * Base class for the MainActivity tests. Before each test it registers PlayBillingStandIn,
 * prepares Host and resets VoxelState and GameState, so nothing carries over from an earlier test.
 * Tests set keys as system properties before calling launch. launch builds the activity through
 * Robolectric, and logged reads back ShadowLog lines by tag. After each test, the properties that
 * were set are cleared and VoxelState is reset again.
 */
package app.ember;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.belriza.sdk.VoxelState;
import com.ember.host.Host;
import com.ember.host.PlayBillingStandIn;
import com.telrobex.app.GameState;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Launches MainActivity as the Launcher does, with the game core's keys a test sets, and reads
 * back what the stand-ins were told.
 */
public abstract class ShellTest {
    /**
     * The handle returned by register; it is replaced before every test.
     */
    protected PlayBillingStandIn playBilling;
    /**
     * Set by launch and null until a test launches. A second launch replaces both this and
     * activity, so later calls act on the newest activity.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /**
     * Records every property name that was set, so clearKeys removes exactly those. Setting a name
     * twice only clears it twice, which is harmless.
     */
    private final List<String> keys = new ArrayList<String>();

    /**
     * The name gets the "ember." prefix. The value stays in System properties until clearKeys runs
     * after the test.
     */
    protected void setKey(String name, String value) {
        keys.add("ember." + name);
        System.setProperty("ember." + name, value);
    }

    @Before
    public void prepareHost() {
        playBilling = PlayBillingStandIn.register(RuntimeEnvironment.getApplication());
        Host.prepareDevice(RuntimeEnvironment.getApplication());
        Host.ads().forgetRequests();
        Host.voxel();
        VoxelState.reset();
        GameState.reset();
    }

    @After
    public void clearKeys() {
        for (String key : keys) {
            System.clearProperty(key);
        }
        VoxelState.reset();
    }

    protected MainActivity launch() {
        // The default intent names MainActivity explicitly and carries no action or data.
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Launches MainActivity with the intent, as an app open from it would. */
    protected MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume. settle then runs the work
        // the activity queued.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    protected static void settle() {
        Host.settle();
    }

    /** @return the lines logged under the tag, oldest first */
    protected static List<String> logged(String tag) {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    protected static void assertLogged(String tag, String line) {
        // On failure, the message lists every line logged under the tag.
        assertTrue(tag + " was not told " + line + ": " + logged(tag), logged(tag).contains(line));
    }
}
