/*
 * Builds an Android notification channel from static settings in MxpBaseProperties, registers it
 * with the system notification service and returns it. Extending ContextWrapper supplies the
 * resources, package name and system service it needs. When no channel id is configured, nothing
 * is created and null is returned.
 */
package com.solvador.command;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioAttributes;
import android.net.Uri;

public class MXPNotificationChannel extends ContextWrapper {

	public MXPNotificationChannel(Context context) {
		super(context);
	}

	public final NotificationChannel createChannel() {
		NotificationChannel channel = null;

		String id = MxpBaseProperties.notificationChannelId;

		// A null or empty id skips all setup, so callers must handle a null return.
		if (id != null && !"".equals(id)) {
			String channelName = MxpBaseProperties.notificationChannelName;
			int importance = MxpBaseProperties.notificationChannelImportance;

			//importance : which is default, dismiss, max, min
			channel = new NotificationChannel(id, channelName, importance);
			channel.enableLights(true);
			channel.enableVibration(true);
			// Android reads this as alternating wait and vibrate durations in milliseconds: wait
			// 100, vibrate 200, wait 100, vibrate 200.
			channel.setVibrationPattern(new long[]{100, 200, 100, 200});
			channel.setDescription(MxpBaseProperties.notificationChannelDescription);
			channel.setShowBadge(MxpBaseProperties.notificationChannelSetShowBadge);

			if (MxpBaseProperties.notificationChannelSound != null && !"".equals(MxpBaseProperties.notificationChannelSound)) {
				String soundFileName = MxpBaseProperties.notificationChannelSound;  
				// Raw resource names have no extension, so "ding.mp3" becomes "ding". Because
				// lastIndexOf is used, "a.b.mp3" becomes "a.b".
				if (soundFileName.contains(".")) {
					soundFileName = soundFileName.substring(0, soundFileName.lastIndexOf('.'));
				}  
				// getIdentifier returns 0 when no raw resource matches, and in that case no custom
				// sound is set on the channel.
				int soundResId = getResources().getIdentifier(soundFileName, "raw", getPackageName());
				if (soundResId > 0) {
					String resId = "android.resource://" + getPackageName() + "/" + soundResId;
					// OREO 버전부터 Sound를 설정해결야함.
					channel.setSound(Uri.parse(resId), new AudioAttributes.Builder()
								.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
								.setUsage(AudioAttributes.USAGE_ALARM)
								.build()
					);
				}
			}

			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Settings must be applied before this call, because the channel is registered with
			// the values set above.
			manager.createNotificationChannel(channel);
		}

		return channel;
	}
}
