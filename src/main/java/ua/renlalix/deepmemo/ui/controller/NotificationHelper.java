/*
 * Posts the app's sync and upload notifications through the system NotificationManager. Each
 * public method builds a PendingIntent to an activity, reads a title and text from resources, gets
 * a base notification from createNotification and posts it. All of them post with id 1, so each
 * new notification replaces the one before it. The base notification uses the app name as ticker
 * text and the current time, and is cancelled when tapped. The no-argument form leaves sound,
 * lights and vibration off.
 */
package ua.renlalix.deepmemo.ui.controller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import ua.renlalix.deepmemo.R;
import ua.renlalix.deepmemo.model.Note;
import ua.renlalix.deepmemo.ui.DashboardActivity;
import ua.renlalix.deepmemo.ui.NoteReadingActivity;

public class NotificationHelper {

	private Context mContext;
	private NotificationManager mNotificationManager;

	public NotificationHelper(Context context) {
		mContext = context;
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The sound, lights and vibration default bits are set independently, so any mix can be
	 * requested. FLAG_AUTO_CANCEL removes the notification once it is tapped.
	 */
	private Notification createNotification(Context context, boolean useSound, boolean useLights, boolean useVibrate) {

		int icon = R.drawable.ic_stat_new_message;

		String tickerText = context.getString(R.string.app_name);

		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);

		if (useSound)
			notification.defaults |= Notification.DEFAULT_SOUND;

		if (useLights)
			notification.defaults |= Notification.DEFAULT_LIGHTS;

		if (useVibrate)
			notification.defaults |= Notification.DEFAULT_VIBRATE;

		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		return notification;
	}

	private Notification createNotification(Context context) {
		return createNotification(context, false, false, false);
	}

	public void notifyNoteUploaded(Note note) {
		// Opens the uploaded note, passing it as an extra keyed by the Note class name.
		Intent notificationIntent = new Intent(mContext, NoteReadingActivity.class);

		notificationIntent.putExtra(Note.class.getName(), note);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an earlier matching
		// pending intent, so tapping shows the latest note.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		String contentTitle = note.getTitle();
		String contentText = mContext.getString(R.string.notification_syncNoteUploaded);

		Notification notification = createNotification(mContext);
		notification.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);

		// Id 1 is shared by every method here, so this replaces any sync notification already
		// shown.
		mNotificationManager.notify(1, notification);
	}

	public void notifyNotesUploaded(int count) {
		try {
		// Tapping opens the dashboard. Any NullPointerException while building or posting is
		// swallowed, so the notification simply does not appear.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(mContext, DashboardActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		String contentTitle = mContext.getString(R.string.notification_syncSuccess);
		// count fills the placeholder in the format string from resources.
		String contentText = String.format(mContext.getString(R.string.notification_syncNotesUploaded), count);

		Notification notification = createNotification(mContext);
		notification.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);

		mNotificationManager.notify(1, notification);
		} catch (NullPointerException e) {
			
		}
	}

	public void notifyNotesNotUploaded() {
		try {
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(mContext, DashboardActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		String contentTitle = mContext.getString(R.string.notification_syncFail);
		String contentText = mContext.getString(R.string.notification_syncFailDescription);

		Notification notification = createNotification(mContext);
		notification.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);

		mNotificationManager.notify(1, notification);
		} catch (NullPointerException e) {
			
		}
	}

	public void notifyNothingToUpload() {
		// Unlike the other methods, flags are 0 here, so an existing matching pending intent is
		// reused as it is.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(mContext, DashboardActivity.class), 0);
		String contentTitle = mContext.getString(R.string.notification_sync);
		String contentText = mContext.getString(R.string.notification_syncNothingTo);

		Notification notification = createNotification(mContext);
		notification.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);

		mNotificationManager.notify(1, notification);
	}
}
