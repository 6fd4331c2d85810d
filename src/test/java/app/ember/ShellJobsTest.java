/*
 * Checks MainActivity's platform jobs under Robolectric: pause and resume, waiting behind the
 * keyguard, song playback, local notifications driven by alarms, the soft keyboard, device and
 * account queries, image conversion and opening links. Each test first calls launch from ShellTest
 * and then drives either the activity or its lifecycle controller. Results are read from lines
 * logged under the "JniApp" tag, or from the shadows of the system services involved. Several
 * checks depend on call order, such as resume following pause, or a count being taken before the
 * step that should change it.
 */
package app.ember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ember.common.R;
import com.telrobex.app.GameView;
import com.telrobex.audio.Song;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest extends ShellTest {
    /**
     * Returns the first child of the activity's content frame. The tests read the game view at
     * index 0 of it and the keyboard text field at index 1.
     */
    private ViewGroup content() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Looks up a system service on the Robolectric application. The cast to T is unchecked and
     * erased, so a wrong target type fails only with a ClassCastException where the caller assigns
     * the result.
     */
    private <T> T system(String service) {
        @SuppressWarnings("unchecked")
        T manager = (T) RuntimeEnvironment.getApplication().getSystemService(service);
        return manager;
    }

    @Test
    public void pauseSleepsTheGameAndResumeRebuildsTheViewAndWakesIt() {
        launch();
        // settle runs queued work, so the song and the game view exist before the first view is
        // captured.
        activity.playNewSong(1, "placeholder.wav", 0.5f, true);
        settle();
        GameView first = (GameView) content().getChildAt(0);

        // Pausing must log onAppSleep and stop song 1. Resuming must log onAppResume, restart the
        // song and put a new GameView in place, so any reference to the old view is stale after
        // resume.
        controller.pause();
        assertLogged("JniApp", "onAppSleep()");
        assertFalse(activity.isSongPlaying(1));
        controller.resume();
        assertLogged("JniApp", "onAppResume()");
        assertTrue(activity.isSongPlaying(1));
        assertNotSame(first, content().getChildAt(0));

        // Back key presses reach the game core as onBackButtonPressed.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertLogged("JniApp", "onBackButtonPressed()");
    }

    @Test
    public void resumeBehindTheKeyguardWaitsForTheUser() {
        launch();
        controller.pause();
        // With the keyguard shadow in restricted input mode, resume must not wake the game.
        shadowOf((android.app.KeyguardManager) system(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        // Lines are counted rather than checked with assertLogged because launch can already have
        // logged onAppResume. For example, if wakes is 1, the count must still be 1 after resume
        // and must be 2 after the user-present broadcast.
        int wakes = (int) logged("JniApp").stream().filter("onAppResume()"::equals).count();
        controller.resume();
        assertEquals(wakes, logged("JniApp").stream().filter("onAppResume()"::equals).count());

        activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        settle();
        assertEquals(wakes + 1, logged("JniApp").stream().filter("onAppResume()"::equals).count());
    }

    @Test
    public void songsPlayFromTheAssetsAndStop() {
        launch();
        activity.playNewSong(3, "placeholder.wav", 0.25f, false);
        settle();
        assertTrue(activity.isSongPlaying(3));
        activity.setSongVolume(3, 0.75f);
        activity.stopSong(3);
        assertFalse(activity.isSongPlaying(3));

        // An empty asset name starts nothing. A missing asset does not throw; it is reported as a
        // logged line beginning "Exception in Song.playNewSong".
        activity.playNewSong(4, "", 1f, false);
        assertFalse(activity.isSongPlaying(4));
        activity.playNewSong(5, "missing.wav", 1f, false);
        assertTrue(logged("JniApp").stream().anyMatch(line -> line.startsWith("Exception in Song.playNewSong")));

        // Song is driven directly with the asset path including its folder. The private "player"
        // field is read by reflection, so the test can confirm that a second playNew ends the
        // first MediaPlayer (shadow state END) instead of leaving it running.
        Song song = new Song(activity);
        song.playNew("rez/placeholder.wav", 1f, true);
        settle();
        MediaPlayer first = ReflectionHelpers.getField(song, "player");
        song.playNew("rez/placeholder.wav", 1f, true);
        settle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void localNotificationIsPostedAfterItsDelayAndCancelled() {
        launch();
        // Schedules notification id 7 with 60 and 0 as its last two arguments. The alarm's trigger
        // time is then checked against elapsed realtime, not wall-clock time.
        activity.scheduleLocalNotification(7, "Your cats miss you", 60, 0);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) system(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 60 s is 60000 ms. The bound is 59000 ms, so up to one second lost between scheduling and
        // reading elapsedRealtime still passes.
        assertTrue(alarm.triggerAtTime >= android.os.SystemClock.elapsedRealtime() + 59000);

        // Firing the alarm must post notification 7 with the app title, the given text, the
        // launcher icon and a content intent that opens MainActivity.
        alarms.fireAlarm(alarm);
        settle();
        NotificationManager notifications = system(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getNotification(7);
        assertEquals(activity.getAppTitle(), shadowOf(posted).getContentTitle().toString());
        assertEquals("Your cats miss you", shadowOf(posted).getContentText().toString());
        assertEquals(R.drawable.ic_launcher, posted.getSmallIcon().getResId());
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

        // After a second schedule (id 8, 30, 3600), cancelAllLocalNotifications must remove every
        // pending alarm and also the already-posted notification 7.
        activity.scheduleLocalNotification(8, "Again", 30, 3600);
        activity.cancelAllLocalNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void keyboardShowsHidesAndItsTextReachesTheGameAndSurvivesResume() {
        launch();
        InputMethodManager ime = system(Context.INPUT_METHOD_SERVICE);
        // The first showKeyboard returns true. A repeat call while the keyboard is shown returns
        // false.
        assertTrue(activity.showKeyboard());
        assertFalse(activity.showKeyboard());
        assertTrue(shadowOf(ime).isSoftInputVisible());
        EditText field = (EditText) content().getChildAt(1);
        // Text appended to the field at index 1 is forwarded to the game core as onKeyboardText.
        field.append("meow");
        assertLogged("JniApp", "onKeyboardText(meow)");

        // Pause and resume rebuild the field, but its text and the visible keyboard are carried
        // over to the new instance.
        controller.pause().resume();
        EditText restored = (EditText) content().getChildAt(1);
        assertNotSame(field, restored);
        assertEquals("meow", restored.getText().toString());
        assertTrue(shadowOf(ime).isSoftInputVisible());

        // hideKeyboard(true) hides the keyboard and clears the field's text. Calling hideKeyboard
        // again once it is hidden returns false.
        assertTrue(activity.hideKeyboard(true));
        assertFalse(shadowOf(ime).isSoftInputVisible());
        assertEquals("", restored.getText().toString());
        assertFalse(activity.hideKeyboard());
    }

    @Test
    public void deviceAndAccountInfo() throws Exception {
        // ANDROID_ID and an account of type "com.google" are seeded before launch so the activity
        // can read them.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        shadowOf((AccountManager) system(Context.ACCOUNT_SERVICE)).addAccount(new Account("cat@example.com", "com.google"));
        launch();

        // The GUID must be in lowercase hex in the 8-4-4-4-12 grouping.
        assertTrue(activity.generateGuid().matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        // Compared in seconds: currentTimeMillis / 1000.0 gives fractional seconds, and a delta of
        // 5 tolerates a slow run.
        assertEquals(System.currentTimeMillis() / 1000.0, activity.secondsSinceEpoch(), 5);
        assertFalse(activity.getLocalIpAddress().startsWith("127."));
        assertTrue(activity.deviceMacAddress() != null);
        assertEquals("a1b2c3", activity.deviceAndroidId());
        assertEquals("cat@example.com", activity.getPrimaryGoogleAccount());
        assertFalse(activity.isLimitAdTrackingEnabled());
        assertFalse(activity.isKindle());
        assertFalse(activity.isAmazonInstall());

        // Once the build manufacturer and model change, isKindle and isAmazonInstall become true.
        // getPrimaryGoogleAccount then returns an empty string, even though the account seeded
        // earlier is still registered.
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setModel("KFTT");
        assertTrue(activity.isKindle());
        assertTrue(activity.isAmazonInstall());
        assertEquals("", activity.getPrimaryGoogleAccount());
    }

    @Test
    public void imagesConvertToPixelsAndLinksOpen() throws Exception {
        launch();
        byte[] png;
        try (InputStream in = getClass().getResourceAsStream("/stand-ins/files/icon.png")) {
            png = in.readAllBytes();
        }
        // convertRawImg returns "width,height;" followed by Base64 pixel data with four bytes per
        // pixel. For the 32×32 icon, that is the prefix "32,32;" plus 4096 decoded bytes.
        String converted = activity.convertRawImg(png, png.length);
        assertTrue(converted.startsWith("32,32;"));
        // substring(6) skips exactly the six characters of "32,32;".
        assertEquals(32 * 32 * 4, Base64.decode(converted.substring(6), Base64.DEFAULT).length);
        // Bytes that are not an image give an empty string rather than an exception.
        assertTrue(activity.convertRawImg(new byte[] {1, 2, 3}, 3).isEmpty());

        // launchUrl starts an ACTION_VIEW intent with the link as its data. An empty string starts
        // no activity at all.
        activity.launchUrl("https://example.com/cats");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/cats", view.getDataString());
        activity.launchUrl("");
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }
}
