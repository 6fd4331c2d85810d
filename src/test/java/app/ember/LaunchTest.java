/*
 * Sets two analytics keys, launches through ShellTest and checks the logged calls. The native init
 * call must come first, purchases must be enabled, and both analytics sessions must start with the
 * keys set. A GameView must sit first in the layout.
 */
package app.ember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.telrobex.app.GameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends ShellTest {
    @Test
    public void launchSetsUpPurchasesAnalyticsAndTheGameView() throws Exception {
        setKey("flurry_key", "fk");
        setKey("appsflyer_dev_key", "ak");
        launch();

        assertEquals("initActivity(app.ember.MainActivity)", logged("JniApp").get(0));
        assertLogged("JniApp", "enableInAppPurchases(true)");
        assertLogged("Flurry", "onStartSession(fk)");
        assertLogged("AppsFlyer", "startTracking(ak)");
        // Takes the content view's first child, a ViewGroup, whose own first child must be the
        // GameView.
        ViewGroup views = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(views.getChildAt(0) instanceof GameView);
    }
}
