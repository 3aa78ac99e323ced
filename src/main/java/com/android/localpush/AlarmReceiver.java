/*
 * Turns an alarm broadcast into a status-bar notification that brings the Unity activity forward
 * when tapped. onReceive passes straight to sendNotification, which takes the text from the
 * intent's "message" extra and the icon from the app's info, then posts the notification.
 */
package com.android.localpush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.unity3d.player.UnityPlayerNativeActivity;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// AlarmManager에 설정한 시간이 되면 BroadcastReceiver가 실행되어 이곳을 실행하게 됩니다. 
		
		// PendingIntent를 생성하여 Notification이 눌렸을 때의 동작을 정의합니다. 
		sendNotification(context, intent);
	}

	
	private void sendNotification(Context context, Intent intent) {
		
		// Math.random() is in [0,1), so the id is 1 to 10000. For example, 0.12345 gives 1234.5+1,
		// which truncates to 1235. Distinct ids usually keep earlier notifications from being
		// replaced.
		int notificationId = (int)((Math.random() * 10000) + 1);

		Intent mainIntent = new Intent(context, UnityPlayerNativeActivity.class);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
		// PendingIntent, and only its extras are refreshed.
		PendingIntent pendingIntent 
				= PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		PackageManager pkgManager = context.getPackageManager();
		ApplicationInfo appInfo;
		try {
			appInfo=pkgManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the package lookup fails, no notification is posted.
			return;
		}
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), appInfo.icon);
		
		
		NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
		nb.setContentIntent(pendingIntent);
		nb.setTicker("FinalFlash");
		// The small icon is looked up by the resource name "alarm" in drawable, not by a compiled
		// id.
		nb.setSmallIcon(context.getResources().getIdentifier("alarm", "drawable", context.getPackageName()));
		nb.setContentTitle("FinalFlash");
		// The "message" extra is the one that AndroidMain.GetPendingIntent stores when the alarm
		// is scheduled.
		nb.setContentText(intent.getExtras().getString("message"));
		nb.setLargeIcon(largeIcon);
		nb.setWhen(System.currentTimeMillis());
		nb.setDefaults(NotificationCompat.DEFAULT_SOUND| NotificationCompat.DEFAULT_LIGHTS);
		nb.setAutoCancel(true);

		// Notification 등록
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notificationId, nb.build());

		
	}

}
