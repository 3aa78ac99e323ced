/*
 * Checks the plugin's two duties under Robolectric. The first keeps the game's window immersive.
 * The second schedules, replaces, cancels and delivers a one-shot local notification. Each test
 * starts from a fresh activity and a plugin initialised after it, and reads results from the decor
 * view's flags and the alarm and notification shadows. Time is never advanced: deliverAlarm sends
 * the held alarm directly and idles the main looper so the receiver's notification is posted.
 */
package com.android.localpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {

	/**
	 * The full flag set the tests expect after Init or after a reported show; it is compared with
	 * equality, so one extra or missing flag fails.
	 */
	private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	private Activity activity;
	private AndroidMain main;
	private View decor;
	private ShadowAlarmManager alarms;

	/**
	 * Runs before every test, so no state carries over between tests; the activity is built first
	 * because its onCreate makes it the current activity.
	 */
	@Before
	public void startAsTheGameDoes() {
		activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		main = new AndroidMain();
		main.Init();
		decor = activity.getWindow().getDecorView();
		alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Fails the test unless exactly one notification was posted, and returns it. It needs a held
	 * alarm: with none, the null from peek makes the send fail, and that is rethrown as an
	 * AssertionError.
	 */
	private Notification deliverAlarm() {
		try {
			// Peek rather than get, so the alarm stays in the shadow's list.
			alarms.peekNextScheduledAlarm().operation.send();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		return posted.get(0);
	}

	@Test
	public void initHidesTheSystemBars() {
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
	}

	@Test
	public void barsReportedShownAreHiddenAgain() {
		decor.setSystemUiVisibility(0);
		// Zero stands for the system reporting the bars shown; the listener installed by Init is
		// expected to answer by restoring IMMERSIVE.
		decor.dispatchSystemUiVisibilityChanged(0);
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
	}

	@Test
	public void aReportThatStillHasFullscreenChangesNothing() {
		decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		// The report still carries FULLSCREEN, so the listener must leave the single flag set
		// above untouched.
		decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility());
	}

	@Test
	public void hideSoftkeyHidesTheBarsAgain() {
		// No dispatch follows, so only HideSoftkey itself can restore the flags.
		decor.setSystemUiVisibility(0);
		main.HideSoftkey();
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
	}

	@Test
	public void setLocalPushSchedulesOneWakeUpAlarmWithTheMessage() {
		main.SetLocalPush(30, "Come back");
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		// 30 minutes is 30 × 60,000 = 1,800,000 ms past the elapsed clock, which stands still
		// unless advanced, so exact equality holds.
		assertEquals(SystemClock.elapsedRealtime() + 30 * 60_000L, alarm.triggerAtTime);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
		assertEquals("Come back", intent.getStringExtra("message"));
	}

	@Test
	public void zeroMinutesScheduleNothing() {
		// Zero minutes must schedule nothing at all.
		main.SetLocalPush(0, "Never");
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void aLaterSetLocalPushReplacesTheEarlierOne() {
		main.SetLocalPush(30, "First");
		// The second call must replace the first rather than add to it: one alarm, due in 300,000
		// ms, whose delivered text is Second.
		main.SetLocalPush(5, "Second");
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(SystemClock.elapsedRealtime() + 5 * 60_000L, alarms.peekNextScheduledAlarm().triggerAtTime);
		assertEquals("Second", deliverAlarm().extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void cancelAlarmRemovesTheAlarm() {
		main.SetLocalPush(30, "Come back");
		main.CancelAlarm();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void cancelOnAnInstanceThatSetNothingLeavesTheAlarm() {
		main.SetLocalPush(30, "Come back");
		// A second instance, initialised against the same current activity, must not cancel what
		// the first scheduled.
		AndroidMain other = new AndroidMain();
		other.Init();
		other.CancelAlarm();
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void theAlarmPostsANotificationThatOpensTheGame() {
		main.SetLocalPush(30, "Come back");
		Notification notification = deliverAlarm();
		assertEquals("FinalFlash", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
		// The small icon must be the app's drawable named alarm; the next line rules out both
		// sides being 0, which getIdentifier returns when no such drawable exists.
		assertEquals(activity.getResources().getIdentifier("alarm", "drawable", activity.getPackageName()), notification.getSmallIcon().getResId());
		assertNotEquals(0, notification.getSmallIcon().getResId());
		assertNotNull(notification.getLargeIcon());
		// Masking isolates the auto-cancel bit, so other flags may also be set.
		assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(UnityPlayerNativeActivity.class.getName(), tap.getComponent().getClassName());
		// The same masking applies here: reorder-to-front brings an existing game activity forward
		// on a tap instead of requiring a fresh one.
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, tap.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}
}
