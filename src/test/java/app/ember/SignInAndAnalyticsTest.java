/*
 * Checks the sign-in and analytics bridges in MainActivity. Each test launches the activity and
 * drives the Facebook, Flurry, Chartboost and Tapjoy calls in order. It then asserts on the lines
 * logged under each library's tag and under "JniApp" for what reached the game core. Store keys
 * are set as properties before launch, and a second launch in the same test rebuilds the activity
 * under the new conditions.
 */
package app.ember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.ember.host.Host;
import com.facebook.Session;
import com.telrobex.app.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInAndAnalyticsTest extends ShellTest {
    private void clickInDialog(String text) {
        // Searches the latest dialog's decor view for the Button whose text equals the given
        // string and clicks it. The click fails with an exception if Host.find finds no matching
        // button.
        Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class,
                b -> text.contentEquals(b.getText())).performClick();
    }

    @Test
    public void facebookLogsInGrantsPermissionsInvitesAndLogsOut() {
        launch();
        // The Facebook lifecycle helper is attached to the activity's own create and resume.
        assertLogged("Facebook", "UiLifecycleHelper.onCreate");
        assertLogged("Facebook", "UiLifecycleHelper.onResume");
        // With argument true, silent login reports true before any explicit login has happened.
        assertTrue(activity.facebookSilentLogin(true));

        activity.facebookLogin();
        // The expected log line embeds the active session's token, so the token is read from
        // Session rather than written out.
        String token = Session.getActiveSession().getAccessToken();
        assertLogged("JniApp", "fireSuccessfulFacebookLogin(" + token + ")");
        assertTrue(activity.facebookSilentLogin(false));

        // The first publish-permission request does not fire at once. It starts an activity for a
        // result, and fires only after RESULT_OK is delivered. The second request, with the
        // permission now held, fires immediately, which brings the count to 2.
        activity.facebookAddPublishPermission();
        assertFalse(logged("JniApp").contains("fireFacebookPermissionsGranted()"));
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent());
        assertLogged("JniApp", "fireFacebookPermissionsGranted()");
        activity.facebookAddPublishPermission();
        assertEquals(2, logged("JniApp").stream().filter("fireFacebookPermissionsGranted()"::equals).count());

        activity.facebookInviteFriends("Play with me", "u1,u2");
        clickInDialog("Send");
        // Send reports true, followed by a request id and then the recipients "u1,u2". Cancel
        // reports false with both fields empty.
        assertTrue(logged("JniApp").stream().anyMatch(line -> line.startsWith("fireFacebookFriendsInvited(true, ") && line.endsWith(", u1,u2)")));
        activity.facebookInviteFriends("Again?", "u3");
        clickInDialog("Cancel");
        assertLogged("JniApp", "fireFacebookFriendsInvited(false, , )");

        // After logout the session is closed, and silent login with false returns false.
        activity.facebookLogout();
        assertTrue(Session.getActiveSession().isClosed());
        assertFalse(activity.facebookSilentLogin(false));
        // Destroying through the controller logs the helper's onDestroy.
        controller.pause().stop().destroy();
        assertLogged("Facebook", "UiLifecycleHelper.onDestroy");
    }

    @Test
    public void flurrySessionEventsAndAds() {
        // The Flurry key must be set before launch, because the session starts during launch.
        setKey("flurry_key", "fk-1");
        launch();
        assertLogged("Flurry", "onStartSession(fk-1)");

        // The pushed parameter is attached to the next event only: "won" carries {level=3} and
        // "lost" carries none.
        activity.flurryEventPushParam("level", "3");
        activity.flurryEvent("won");
        activity.flurryEvent("lost");
        assertLogged("Flurry", "logEvent(won, {level=3})");
        assertLogged("Flurry", "logEvent(lost)");
        activity.setFlurryUserId("u5");
        assertLogged("Flurry", "setUserCookies({user_id=u5})");

        // A queued ad reports ready and then shows. It completes with false and afterwards is no
        // longer ready.
        activity.queueFlurryAd("normal");
        settle();
        assertLogged("JniApp", "onFlurryAdReady(normal)");
        assertTrue(activity.isFlurryAdReady("normal"));
        activity.showFlurryAd("normal");
        settle();
        assertLogged("JniApp", "onFlurryAdComplete(normal, false)");
        assertFalse(activity.isFlurryAdReady("normal"));

        // Stopping ends the session, and after that a queued ad is reported as not available.
        controller.pause().stop();
        assertLogged("Flurry", "onEndSession(fk-1)");
        activity.queueFlurryAd("normal");
        settle();
        assertLogged("JniApp", "onFlurryAdNotAvailable(normal)");
    }

    @Test
    public void chartboostStartsForTheStoreShowsAndTracksPurchases() {
        // Keys are set for both stores. With the default installer, the Google Play pair is used
        // to start.
        setKey("chartboost_app_id_google_play", "cb-gp");
        setKey("chartboost_app_sig_google_play", "sig-gp");
        setKey("chartboost_app_id_amazon", "cb-amz");
        setKey("chartboost_app_sig_amazon", "sig-amz");
        launch();
        assertLogged("Chartboost", "startWithAppId(cb-gp, sig-gp)");

        activity.showChartboostInterstitial();
        assertLogged("Chartboost", "showInterstitial(Default)");
        assertLogged("JniApp", "DID DISPLAY INTERSTITIAL: Default");
        // While an interstitial is shown, back closes it instead of finishing the activity. A
        // second back press then does finish it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertLogged("JniApp", "DID CLOSE INTERSTITIAL: Default");

        activity.notifyChartboostOfPurchase("gems", 0.99);
        // A purchase is tracked with type IAP, currency USD and three empty trailing fields.
        assertLogged("Chartboost", "trackInAppGooglePlayPurchaseEvent(gems, IAP, 0.99, USD, , , )");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // GameState is reset and the installer package name is changed before relaunching. The
        // store-specific app id, signature and purchase call then switch together.
        GameState.reset();
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("app.ember", "com.amazon.venezia");
        launch();
        assertLogged("Chartboost", "startWithAppId(cb-amz, sig-amz)");
        activity.notifyChartboostOfPurchase("gems", 0.99);
        assertLogged("Chartboost", "trackInAppAmazonStorePurchaseEvent(gems, IAP, 0.99, USD, , , )");
    }

    @Test
    public void tapjoyConnectsWithItsKeysAndIsOffWithout() {
        // Without Tapjoy keys, the user id and offerwall calls log nothing under the Tapjoy tag.
        launch();
        activity.setTapjoyUserId("u0");
        activity.showTapjoyOfferwall();
        assertTrue(logged("Tapjoy").isEmpty());

        setKey("tapjoy_app_id_google_play", "tj-app");
        setKey("tapjoy_secret_google_play", "tj-secret");
        // Relaunching after the keys are set connects with the app id. The offerwall is then shown
        // for the user id set afterwards.
        launch();
        assertLogged("Tapjoy", "requestTapjoyConnect(tj-app)");
        activity.setTapjoyUserId("u3");
        activity.showTapjoyOfferwall();
        assertLogged("Tapjoy", "setUserID(u3)");
        assertLogged("Tapjoy", "showOffers() for app tj-app, user u3");
    }
}
