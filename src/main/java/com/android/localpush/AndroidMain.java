/*
 * Gives Unity native calls for one-shot local notifications and immersive full screen. Init must
 * run first, because it captures the current Unity activity, the AlarmManager and, on KitKat or
 * later, the decor view. SetLocalPush and CancelAlarm both go through GetPendingIntent, so a
 * cancel matches the scheduled alarm. That alarm later broadcasts to AlarmReceiver.
 */
package com.android.localpush;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.unity3d.player.UnityPlayer;

public class AndroidMain {

	private AlarmManager mAlarmManager;
	private View mDecorView;
	private Activity activity;
	/**
	 * This is set by SetLocalPush and cleared only by CancelAlarm. It is not cleared when the
	 * alarm fires.
	 */
	private boolean onAlarm = false;
	private String message;

	public void Init()
	{
		activity = UnityPlayer.currentActivity;
		mAlarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {

			mDecorView = activity.getWindow().getDecorView();
			mDecorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					Log.i("Unity", "onSystemUiVisibilityChange [SDK VERSION] " + Build.VERSION.SDK_INT);
					// hide the system bars again once they become visible
					if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN )==0)
						mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|
								View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|
								View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|
								View.SYSTEM_UI_FLAG_FULLSCREEN|
								View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
								View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
				}
			});

		}
		HideSoftkey();

	}
	
	public void SetLocalPush(int time,String _message)
	{
		// The time is in minutes, and zero or negative values schedule nothing. For example, 30
		// becomes 30*60*1000L = 1,800,000 ms after the current elapsed realtime.
		if(time>0){
			onAlarm = true;

			message = _message;
			// AlarmManager.set replaces any earlier alarm for an equal PendingIntent, so only one
			// alarm is pending at a time.
			mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+time*60*1000L, GetPendingIntent());
		}
	}
	
	public void CancelAlarm()
	{
		if(onAlarm){
            onAlarm = false;
			mAlarmManager.cancel(GetPendingIntent());
		}
	}

	private PendingIntent GetPendingIntent(){
		Intent baseIntent = new Intent(activity, AlarmReceiver.class);
		baseIntent.putExtra("message", message);
		// Intent matching ignores extras, so each call yields the same PendingIntent.
		// FLAG_UPDATE_CURRENT writes in the latest message.
		return PendingIntent.getBroadcast(activity, 0, baseIntent , PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public void HideSoftkey() {
		Log.i("Unity", "HideSoftkey [SDK VERSION] " + Build.VERSION.SDK_INT);
		// Below KitKat mDecorView is never set, so this does nothing there.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ){
			mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|
					View.SYSTEM_UI_FLAG_FULLSCREEN|
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

}
