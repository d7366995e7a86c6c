/*
 * Runs a periodic notification check. setAlarm schedules a repeating broadcast tagged notifies;
 * onReceive then starts a background task when the device is online. That task calls
 * createNotification, which posts at most one server notify per run during daytime hours. Between
 * 3 and 5 o'clock it may also act directly on an open-type notify. Shown ids are tracked in a
 * preference string set and in static fields that last only as long as the process, and addSentId
 * updates them.
 */
package com.brinerex.sms_free.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.brinerex.sms_free.MainActivity;
import com.brinerex.sms_free.MainApplication;
import com.brinerex.sms_free.NetChecker;
import com.brinerex.sms_free.R;
import com.brinerex.sms_free.RingPreferences;
import com.brinerex.sms_free.Utils;
import com.brinerex.sms_free.model.Notify;
import com.brinerex.sms_free.request.DownService;
import com.brinerex.sms_free.request.HttpRequest;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.ringtone.apprater.AppRater;

public class AlarmNotification extends BroadcastReceiver {

	private static final String MORE_APP_KEY = "moreapp:";
	private static final String SEARCH_KEY = "keysearch:";
	private static final String ID_SENT_KEY = "idSentList";
	/**
	 * Holds today's date in ddMMyyyy form, a semicolon, then the id of the last posted notify.
	 * addSentId clears it, and createNotification clears it when the date no longer matches.
	 */
	private static String idLastSent = "";
	private static final SimpleDateFormat inputFormatDate = new SimpleDateFormat("ddMMyyyy");
	/**
	 * Kept in memory only: ids of open-type notifies already acted on. It is cleared once it holds
	 * more than 10 entries, outside the 3 to 5 o'clock window.
	 */
	private static Set<String> idSentOpenList = new HashSet<String>();
	/**
	 * Shown on the launcher badge; it grows by one per posted notify and is reset by addSentId
	 * before Android M.
	 */
	private static int badgeCount = 0;

	@SuppressWarnings("deprecation")
	@SuppressLint("Wakelock")
	@Override
	public void onReceive(Context context, Intent intent) {
		// The wake lock is released right after the task is submitted, so it covers the online
		// check and the submission, not the background work.
		String actionType = intent.getStringExtra("ActionType");
		try {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
			// Acquire the lock
			wakeLock.acquire();
			if ("notifies".equals(actionType) && NetChecker.isOnline(context)) {
				new SendNotificationTask(this, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			wakeLock.release();
		} catch (Exception e) {
			if ("notifies".equals(actionType) && NetChecker.isOnline(context)) {
				new SendNotificationTask(this, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

	}

	/**
	 * On Android M and later, the id is handed to NotificationJobService. Otherwise it is saved in
	 * the preference set, and the last-sent marker and badge count are cleared.
	 */
	public static void addSentId(String id) {
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
			NotificationJobService.addSentId(id);
		}else{
			Set<String> listId = RingPreferences.getInstance().getStringSet(ID_SENT_KEY);
			listId.add(id);
			RingPreferences.getInstance().putStringSet(ID_SENT_KEY, listId);
			idLastSent = "";
			badgeCount = 0;
		}
	}

	/**
	 * The first broadcast fires two minutes from now and then repeats every await_send minutes.
	 * The default of 60 gives 60 * 1000 * 60 = 3,600,000 ms. cancelAlarm uses the same request
	 * code 0, and PendingIntent matching ignores extras, so it finds this alarm.
	 */
	public void setAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, AlarmNotification.class);
		i.putExtra("ActionType", "notifies");
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
		int delay = RingPreferences.getInstance().getInteger("await_send", 60);
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2 * 1000 * 60, delay * 1000L * 60, pi);
	}

	public void cancelAlarm(Context context) {
		try {
			Intent intent = new Intent(context, AlarmNotification.class);
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(sender);
		} catch (Exception e) {
			Utils.LOG(e);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void createNotification(Context context) {

		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		int hour = cal.get(Calendar.HOUR_OF_DAY);

		Set<String> listId = new HashSet<String>(RingPreferences.getInstance().getStringSet(ID_SENT_KEY));
		// Regular notifies are posted only for hours 7 through 22. At hour 23, a saved set holding
		// more than 10 ids is reset to just 1000.
		if (hour > 6 && hour <= 22) {
			String stringDate = inputFormatDate.format(cal.getTime());
			// The exclusion set is a copy, so adding today's last id here does not save it to
			// preferences.
			Set<String> tmplistIdSent = new HashSet<String>(listId);
			// A last-sent id from today is also excluded from the fetch; one from another day is
			// dropped.
			if (idLastSent != null && idLastSent.contains(";")) {
				if (idLastSent.startsWith(stringDate))
					tmplistIdSent.add(idLastSent.split(";")[1]);
				else {
					idLastSent = "";
				}
			}
			List<Notify> listNotify = DownService.getNotifies("none", tmplistIdSent);
			if (listNotify.size() > 0) {
				String title = context.getResources().getString(R.string.app_name);
				StringBuilder msg = new StringBuilder();
				String onAppKey = "";
				String onSearchKey = "";
				// Only the first returned notify is used. APP_NAME in its name is replaced with
				// the app's own name.
				Notify mNotify = listNotify.get(0);
				String tmpTitle = mNotify.getName();
				if (tmpTitle != null && tmpTitle.length() > 0) {
					title = tmpTitle.replace("APP_NAME", title);
				}
				msg.append(mNotify.getDescription());

				// Id 1000 is recorded as sent at once, so it appears only once.
				if ("1000".equals(mNotify.getId())) {
					addSentId("1000");
				}
				// Counted after addSentId, which clears the badge, so this notification stays counted.
				badgeCount++;
				ShortcutBadger.applyCount(context.getApplicationContext(), badgeCount);
				idLastSent = stringDate + ";" + mNotify.getId();

				// Matching of the moreapp: and keysearch: keys ignores case. The value is
				// lowercased and every occurrence of the key is removed, so keysearch:Love gives
				// love.
				if (mNotify.getObjectId() != null) {
					if (mNotify.getObjectId().toLowerCase().contains(MORE_APP_KEY)) {
						onAppKey = mNotify.getObjectId().toLowerCase().replace(MORE_APP_KEY, "");
					}
					if (mNotify.getObjectId().toLowerCase().contains(SEARCH_KEY)) {
						onSearchKey = mNotify.getObjectId().toLowerCase().replace(SEARCH_KEY, "");
					}
				}
				Intent lIntent = new Intent(context, MainActivity.class);
				lIntent.putExtra("openApp", onAppKey);
				lIntent.putExtra("onSearchKey", onSearchKey);
				lIntent.putExtra("idLastSent", mNotify.getId());
				// The request code and the notification id both come from hashing the current time
				// string, so each notify gets its own entry instead of replacing the previous one.
				PendingIntent pIntent = PendingIntent.getActivity(context,
						String.valueOf(System.currentTimeMillis()).hashCode(), lIntent, 0);
				Notification.Builder mBuilder = new Notification.Builder(context).setContentTitle(title)
						.setStyle(new Notification.BigTextStyle().bigText(msg.toString()))
						.setContentIntent(pIntent)
						.setLargeIcon(
								BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					mBuilder.setSmallIcon(R.drawable.ic_notify);
				} else {
					mBuilder.setSmallIcon(R.mipmap.ic_launcher);
				}
				Notification lNotif = mBuilder.build();
				NotificationManager lNotM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				lNotif.flags |= Notification.FLAG_AUTO_CANCEL;
				lNotM.notify(String.valueOf(System.currentTimeMillis()).hashCode(), lNotif);

				// Clears the cached online ringtones and the HTTP cache so the app fetches fresh
				// data after a notify.
				Utils.defaultOnlineRingtones = null;
				HttpRequest.clearCache();

			}
		} else if (cal.get(Calendar.HOUR_OF_DAY) > 22 && listId.size() > 10) {
			listId.clear();
			listId.add("1000");
			RingPreferences.getInstance().putStringSet(ID_SENT_KEY, listId);
		}

		// Between 3 and 5 o'clock an open-type notify acts without a tap. A search key starts
		// MainActivity, and a moreapp key goes to AppRater and is logged. getObjectId() must not
		// be null in this branch.
		if (hour >= 3 && hour <= 5) {
			List<Notify> listNotify = DownService.getNotifies("open", idSentOpenList);
			if (listNotify.size() > 0) {
				idSentOpenList.add(listNotify.get(0).getId());
				String objectId = listNotify.get(0).getObjectId().toLowerCase();
				if (objectId.contains(SEARCH_KEY)) {
					Intent lIntent = new Intent(context, MainActivity.class);
					lIntent.putExtra("onSearchKey", objectId.replace(SEARCH_KEY, ""));
					lIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(lIntent);

				} else if (objectId.contains(MORE_APP_KEY)) {
					AppRater.openById(context.getApplicationContext(), objectId.replace(MORE_APP_KEY, ""));
					if (MainApplication.getInstance() != null) {
						recordEvent(context, "GPlayMore", objectId.replace(MORE_APP_KEY, ""), listNotify.get(0).getId());
					}

				}
			}
		} else if (idSentOpenList.size() > 10 && hour > 5) {
			idSentOpenList.clear();
		}

	}

	/**
	 * Logs a Firebase Analytics event whose item id and item name come from the notify.
	 */
	private void recordEvent(Context context, String eventName, String title, String itemId) {
		Bundle params = new Bundle();
		params.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
		params.putString(FirebaseAnalytics.Param.ITEM_NAME, title);
		FirebaseAnalytics.getInstance(context).logEvent(eventName, params);
	}

	/**
	 * Holds the receiver until the task is done, since nothing else keeps it after onReceive.
	 */
	private static class SendNotificationTask extends AsyncTask<String, Integer, Boolean> {

		/**
		 * Keeps a strong reference to the receiver so createNotification can still run after
		 * onReceive returns.
		 */
		private Context context;
		private AlarmNotification alarmNotification;

		public SendNotificationTask(AlarmNotification alarmNotification, Context context) {
			this.context = context;
			this.alarmNotification = alarmNotification;
		}

		@Override
		protected Boolean doInBackground(String... params) {

			try {
				alarmNotification.createNotification(context);
			} catch (Exception e) {
				Utils.LOG(e, "Failed to send notification");
				try {
					MainApplication mainApplication = MainApplication.getInstance();
					if (mainApplication != null) {
						mainApplication.recordEvent("NotifyError", e.getMessage(), "1");
					}
				} catch (Exception e2) {

				}
			}

			return true;
		}
	}
}
