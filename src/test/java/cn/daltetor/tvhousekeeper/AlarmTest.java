/*
 * Robolectric tests of the GreenTVModel state machine as seen from outside: sounds, the alert and
 * lock overlays, timers, alarms that end in a shutdown request, force mode's lock and password
 * unlock, and notifications. Commands go straight into the model's handleMessage. Overlay
 * visibility is read from whether the overlay view has a parent, and sound state from MediaTools'
 * static fields, read by reflection. Each test ends by returning the model to idle.
 */
package cn.daltetor.tvhousekeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.media.SoundPool;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;

import cn.daltetor.comm.MediaTools;
import cn.daltetor.comm.SystemUtils;
import cn.daltetor.comm.TimerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    Application app;
    GreenTVModel model;
    ShadowSoundPool sounds;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        model = GreenTVModel.getInstance();
        // The sound pool is static, so its shadow's playback record is cleared here; each test
        // then sees only its own playbacks.
        sounds = shadowOf((SoundPool) ReflectionHelpers.getStaticField(MediaTools.class, "soundPool"));
        sounds.clearPlayed();
    }

    @After
    public void tearDown() {
        // resetIdle is the call shown to leave the break state, where setState to idle is ignored,
        // so it clears whatever state a test left behind.
        model.resetIdle();
    }

    void command(int what) {
        Message msg = Message.obtain();
        msg.what = what;
        // Calls handleMessage directly, so the command takes effect before the next line and no
        // looper needs to run.
        model.handleMessage(msg);
    }

    boolean shown(View window) {
        // The window manager gives an added view a parent and clears it on removal, so having a
        // parent stands for a visible overlay.
        return window.getParent() != null;
    }

    boolean playing(int sound) {
        // The tests expect -1 here once the looping sound has been stopped.
        return (int) ReflectionHelpers.getStaticField(MediaTools.class, "wavId") == sound;
    }

    String video() {
        return shadowOf(model.mAlertWin.mVideoView).getVideoURIString();
    }

    void adultMode(boolean adult) {
        // Called by reflection, with its parameter type given as primitive boolean.
        ReflectionHelpers.callInstanceMethod(model, "setAdultMode", ClassParameter.from(boolean.class, adult));
    }

    @Test
    public void tooCloseSoundsThenAlertsAndIdleStopsBoth() {
        TvDevice.launch();
        command(GreenTVModel.COMMAND_CLOSE_SOUND);
        assertEquals(GreenTVModel.mStateCloseSound, model.mState);
        // In SoundPool a loop of -1 repeats without end, so the too-close sound keeps going until
        // something stops it. TIMER_CLOSE2 is armed at this point.
        assertEquals(-1, sounds.getResourcePlaybacks(R.raw.alert1_too_close).get(0).loop);
        assertTrue(TimerManager.sharedInstance().isRunning(GreenTVModel.TIMER_CLOSE2));

        command(GreenTVModel.COMMAND_CLOSE_ALERT);
        assertEquals(GreenTVModel.mStateCloseAlert, model.mState);
        assertTrue(shown(model.mAlertWin.mlayoutView));
        // The video's URI ends with "/" and the raw resource id, so the suffix tells which of the
        // two alert videos was chosen.
        assertTrue(video().endsWith("/" + R.raw.video_too_close));
        assertTrue(sounds.wasResourcePlayed(R.raw.alert2_shutdown));

        // Going back to idle undoes the whole alert: the overlay is removed, the sound is stopped
        // and TIMER_CLOSE2 is cancelled.
        model.setState(GreenTVModel.mStateIdle);
        assertEquals(GreenTVModel.mStateIdle, model.mState);
        assertFalse(shown(model.mAlertWin.mlayoutView));
        assertTrue(playing(-1));
        assertFalse(TimerManager.sharedInstance().isRunning(GreenTVModel.TIMER_CLOSE2));
    }

    @Test
    public void adultModeChangesStateWithoutSoundOrWindow() {
        // In adult mode the state still advances through close sound to close alert, but neither
        // sound plays and the overlay stays hidden.
        adultMode(true);
        command(GreenTVModel.COMMAND_CLOSE_SOUND);
        command(GreenTVModel.COMMAND_CLOSE_ALERT);
        assertEquals(GreenTVModel.mStateCloseAlert, model.mState);
        assertFalse(shown(model.mAlertWin.mlayoutView));
        assertFalse(sounds.wasResourcePlayed(R.raw.alert1_too_close));
        assertFalse(sounds.wasResourcePlayed(R.raw.alert2_shutdown));
    }

    @Test
    public void kidBreakShowsItsAlertUntilResetIdle() {
        model.setState(GreenTVModel.mStateBreak);
        assertTrue(shown(model.mAlertWin.mlayoutView));
        assertTrue(video().endsWith("/" + R.raw.video_break));
        // A SoundPool loop of 2 plays the break sound three times in all: once, plus two repeats.
        assertEquals(2, sounds.getResourcePlaybacks(R.raw.alert3_break).get(0).loop);

        model.resetIdle();
        assertEquals(GreenTVModel.mStateIdle, model.mState);
        assertFalse(shown(model.mAlertWin.mlayoutView));
        assertTrue(playing(-1));
    }

    @Test
    public void setStateRules() {
        model.setState(GreenTVModel.mStateBreak);
        // The break state ignores both close states and, below, a setState to idle; only resetIdle
        // clears it.
        model.setState(GreenTVModel.mStateCloseSound);
        model.setState(GreenTVModel.mStateCloseAlert);
        assertEquals(GreenTVModel.mStateBreak, model.mState);
        assertFalse(sounds.wasResourcePlayed(R.raw.alert1_too_close));
        model.setState(GreenTVModel.mStateIdle);
        assertEquals(GreenTVModel.mStateBreak, model.mState);

        model.resetIdle();
        // The no-device state likewise ignores idle and shows the lock overlay. Turning adult mode
        // on returns the model to idle and removes the lock.
        model.setState(GreenTVModel.mStateNoDevice);
        model.setState(GreenTVModel.mStateIdle);
        assertEquals(GreenTVModel.mStateNoDevice, model.mState);
        assertTrue(shown(model.mLockScreenWin.mlayoutView));

        adultMode(true);
        assertEquals(GreenTVModel.mStateIdle, model.mState);
        assertFalse(shown(model.mLockScreenWin.mlayoutView));
    }

    @Test
    public void forceModeWithoutSensorLocksUntilTheSensorIsAttached() {
        MainActivity main = TvDevice.launch();
        // With force mode on and no sensor attached here, the model locks: FrontActivity is
        // started, the lock overlay is added and the settings activity is finishing.
        model.setForceMode(true);
        assertEquals(GreenTVModel.mStateNoDevice, model.mState);
        assertEquals(FrontActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shown(model.mLockScreenWin.mlayoutView));
        assertTrue(main.isFinishing());

        TvDevice.attachSensor(true);
        // The attach broadcast is limited to the app's package so it reaches the app's own
        // receivers. idle then runs the queued work before the state is checked.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(app.getPackageName()));
        TvDevice.idle();
        assertEquals(GreenTVModel.mStateIdle, model.mState);
        assertFalse(shown(model.mLockScreenWin.mlayoutView));
    }

    @Test
    public void tapOnTheLockAsksForThePasswordAndOnlyTheRightOneUnlocks() {
        model.setForceMode(true);
        // Tapping the lock removes it while the unlock dialog is up. The dialog is started with
        // mode STATE_UNLOCK.
        model.mLockScreenWin.mlayoutView.performClick();
        assertFalse(shown(model.mLockScreenWin.mlayoutView));
        Intent unlock = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogPasswordWhite.STATE_UNLOCK, unlock.getIntExtra("mode", -1));

        ActivityController<DialogPasswordWhite> dialog = Robolectric.buildActivity(DialogPasswordWhite.class, unlock).setup();
        Dialogs.type(dialog.get(), "1234");
        Dialogs.click(dialog.get(), R.id.confirm);
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        // A wrong entry shows a toast and clears the typed digits. Stopping the dialog without
        // success puts the lock back.
        assertEquals("", dialog.get().mPwdText.getText().toString());
        dialog.pause().stop();
        assertTrue(shown(model.mLockScreenWin.mlayoutView));

        // The lock's button reopens the dialog; the test reuses the unlock intent it took earlier.
        model.mLockScreenWin.mButton.performClick();
        dialog = Robolectric.buildActivity(DialogPasswordWhite.class, unlock).setup();
        Dialogs.type(dialog.get(), GreenTVModel.DEFAULT_UNLOCK_PASSWORD);
        Dialogs.click(dialog.get(), R.id.confirm);
        assertTrue(dialog.get().isFinishing());
        dialog.pause().stop();
        assertEquals(GreenTVModel.mStateIdle, model.mState);
        assertFalse(shown(model.mLockScreenWin.mlayoutView));
    }

    @Test
    public void shutdownAlarmPowersOffExceptInAdultMode() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        model.setWatchDelay(5);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The delay is in minutes: 5 × 60 × 1000 = 300000 ms after the current elapsed realtime.
        assertEquals(SystemClock.elapsedRealtime() + 300000, alarm.getTriggerAtMs());
        alarms.fireAlarm(alarm);
        TvDevice.idle();
        assertEquals(SystemUtils.ACTION_REQUEST_SHUTDOWN, shadowOf(app).getNextStartedActivity().getAction());

        adultMode(true);
        model.setWatchDelay(5);
        // In adult mode the alarm still fires, but no shutdown activity is started.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        TvDevice.idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        model.setWatchDelay(5);
        // A delay of 0 cancels the alarm that the delay of 5 just set, leaving none scheduled.
        model.setWatchDelay(0);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void shutdownRequestToTheServiceSetsAnAlarmThatPowersOff() {
        // The service takes its delay as a long extra named "delay", in the same minutes as
        // setWatchDelay, as the 300000 ms trigger shows.
        app.startService(new Intent(app, GreenTVService.class).setAction(GreenTVService.ACTION_SHUTDOWN).putExtra("delay", 5L));
        TvDevice.runStartedServices();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 300000, alarm.getTriggerAtMs());
        alarms.fireAlarm(alarm);
        TvDevice.idle();
        assertEquals(SystemUtils.ACTION_REQUEST_SHUTDOWN, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void notificationCarriesTheAppIcon() {
        model.sendNotification(7, "Too close", "Move back", null);
        // The notification is stored under the id passed in, 7, and carries the title and text as
        // extras.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        assertEquals("Too close", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Move back", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
