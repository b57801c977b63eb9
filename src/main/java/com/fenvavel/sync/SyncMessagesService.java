/*
 * Receives push messages and, for data messages of type "sync" that are newer than the last
 * recorded sync, starts a background sync through WorkManager when auto sync is enabled. If the
 * shared GlobalState application object reports that a sync cannot start now, a pending flag is
 * set on it instead, for later handling elsewhere. Notification payloads are only logged.
 * sendNotification builds a notification that opens FenvavelMenu when tapped.
 */
package com.fenvavel.sync;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenvavel.GlobalState;
import com.fenvavel.R;
import com.fenvavel.menu.FenvavelMenu;
import com.fenvavel.util.SharedPreferencesHelper;

public class SyncMessagesService extends FirebaseMessagingService {

	public static final String TAG = "message_handle";
	
	public SyncMessagesService() {
	}

	@Override
	public void onMessageReceived(final RemoteMessage remoteMessage) {
		Log.d(TAG, "From: " + remoteMessage.getFrom());

		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			Log.d(TAG, "Message data payload: " + remoteMessage.getData());

			Context context = getApplicationContext();
			// Read before the key checks so it is ready for the newer-than comparison below.
			long lastSyncTime = SharedPreferencesHelper.getLastSyncTime(context);
			
			if (remoteMessage.getData().containsKey("notification_type") && remoteMessage.getData().containsKey("sync_data_timestamp"))
			{
				String notificationType = remoteMessage.getData().get("notification_type");
				// parseLong throws NumberFormatException on a non-numeric value, which this method
				// does not catch. Example: with a last sync time of 100, a message stamped 150
				// proceeds, while one stamped 100 or lower is ignored.
				long syncTime = Long.parseLong(remoteMessage.getData().get("sync_data_timestamp"));
				
				//If this is a sync message
				if (notificationType.equals("sync"))
				{
					
					// Compare last sync time to notification time, only sync if newer
					if (lastSyncTime < syncTime)
					{
							
						// The cast requires the application object to be a GlobalState; that
						// shared object tracks whether a sync can start and whether one is
						// pending.
						GlobalState application = (GlobalState)getApplication();
						
						//Make sure user has auto sync enabled before trying to start sync
						boolean isAutoSyncEnabled = SharedPreferencesHelper.getAutoSyncEnabled(context);
						
						if (isAutoSyncEnabled)
						{
							//If sync is currently available
							if (application.isCurrentlySyncable())
							{
								
								// A one-time request with no constraints; SyncWorker performs the
								// sync itself.
								OneTimeWorkRequest syncWorkRequest = new OneTimeWorkRequest.Builder(SyncWorker.class)
										.build();
								WorkManager.getInstance(getApplicationContext()).enqueue(syncWorkRequest);
							}
							else
							{
								//If not set flag to sync once sync is available again (once current sync completes)
								application.setSyncPending(true);
							}
							
						}
						
					}
				}
			}
		}

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			// The notification payload is only logged here; no notification is posted.
			Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
		}

	}
	
	/**
	 * CLEAR_TOP brings an existing FenvavelMenu to the front instead of stacking a new one, and
	 * FLAG_ONE_SHOT lets the pending intent fire only once.
	 */
	private void sendNotification(String messageBody) {
		Intent intent = new Intent(this, FenvavelMenu.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
				PendingIntent.FLAG_ONE_SHOT);

		// The same id is used for the builder and for channel creation, so the notification lands
		// in the channel created below.
		String channelId = "8230";
		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(this, channelId)
						.setSmallIcon(R.drawable.invisiicon72)
						.setContentTitle("New Data!")
						.setContentText(messageBody)
						.setAutoCancel(true)
						.setSound(defaultSoundUri)
						.setContentIntent(pendingIntent);

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Since android Oreo notification channel is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId,
					"Invisi-Tag Sync Channel",
					NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);
		}

		// The fixed notification id 0 means each new notification replaces the previous one.
		notificationManager.notify(0, notificationBuilder.build());
	}

	@Override
	public void onNewToken(String token) {
		// Only passes the token to the superclass; it is not stored or sent anywhere here.
		super.onNewToken(token);
	}
}
