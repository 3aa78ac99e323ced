/*
 * Drives the plugin end to end under Robolectric and prints what a player would see. It builds the
 * game's activity, then calls Init, SetLocalPush and, if asked, CancelAlarm as a game script
 * would. It then plays the system's part: it reports the bars shown, advances the clock and fires
 * the alarms that fall due. The alarm manager shadow is the state shared by scheduling and
 * delivery, so the clock must move before the delivery loop, and the main looper must idle after
 * it, for the notification to appear.
 */
package com.android.localpush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start: does Unity's part (starts the game's activity, calls the plugin as the game's script
 * does) and Android's part (reports the bars shown, lets the time pass, delivers the alarm), and
 * prints what a player would see. Asserts nothing. Run:
 * mvn -B -q test -Dtest=LocalPushExample -Dminutes=30 -Dmessage="..." [-Dcancel=true]
 */
@RunWith(RobolectricTestRunner.class)
public class LocalPushExample {

	@Test
	public void run() throws Exception {
		// Integer.getInteger falls back to 30 when the property is absent or is not a parseable
		// int, so -Dminutes=abc runs as 30.
		int minutes = Integer.getInteger("minutes", 30);
		String message = System.getProperty("message", "Your energy is full again");

		Activity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		AndroidMain plugin = new AndroidMain();
		plugin.Init();
		View decor = activity.getWindow().getDecorView();
		System.out.printf("After Init(): system UI visibility 0x%x%n", decor.getSystemUiVisibility());
		// Clearing the flags alone notifies no one; dispatching zero as well mimics the system
		// reporting the bars shown, so the next printout shows what the plugin's listener put
		// back.
		decor.setSystemUiVisibility(0);
		decor.dispatchSystemUiVisibilityChanged(0);
		System.out.printf("After the system reported the bars shown, the plugin set it to 0x%x%n", decor.getSystemUiVisibility());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		plugin.SetLocalPush(minutes, message);
		System.out.println("After SetLocalPush(" + minutes + ", \"" + message + "\"): " + describe(alarms));
		if (Boolean.getBoolean("cancel")) {
			plugin.CancelAlarm();
			System.out.println("After CancelAlarm(): " + describe(alarms));
		}

		// The wait is never negative: -5 minutes idles 0 minutes.
		int waited = Math.max(minutes, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(waited));
		// Sends each alarm whose trigger time has passed, earliest first; getNextScheduledAlarm
		// removes it, so the loop ends. With 30 minutes, an alarm due 1,800,000 ms after
		// scheduling is sent here.
		while (alarms.peekNextScheduledAlarm() != null
				&& alarms.peekNextScheduledAlarm().triggerAtTime <= SystemClock.elapsedRealtime()) {
			alarms.getNextScheduledAlarm().operation.send();
		}
		// Runs the broadcast that the sent PendingIntent queued on the main looper, so the
		// receiver has posted before the list is read.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println(waited + " minutes later, the notifications shown:");
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(notifications).getAllNotifications();
		if (shown.isEmpty()) {
			System.out.println("  none");
		}
		for (Notification n : shown) {
			System.out.println("  title \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ "\", text \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
					+ "\", small icon " + activity.getResources().getResourceEntryName(n.getSmallIcon().getResId())
					+ ", a tap opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		}
	}

	/**
	 * Summarises the earliest held alarm: the count, the type (only the wake-up type is named) and
	 * the milliseconds left on the elapsed clock. Just after scheduling 30 minutes it prints due
	 * in 1800000 ms.
	 */
	private static String describe(ShadowAlarmManager alarms) {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		if (alarm == null) {
			return "no alarm is held";
		}
		String type = alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP ? "ELAPSED_REALTIME_WAKEUP" : "type " + alarm.type;
		return alarms.getScheduledAlarms().size() + " alarm held, " + type + ", due in "
				+ (alarm.triggerAtTime - SystemClock.elapsedRealtime()) + " ms";
	}
}
