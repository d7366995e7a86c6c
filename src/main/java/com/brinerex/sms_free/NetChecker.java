package com.brinerex.sms_free;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.widget.Toast;

public class NetChecker {
	/**
	 * Process-wide count of dialogs shown. After 5, only toasts appear.
	 */
	private static int mIsShowToast = 0;

	/**
	 * Kiem tra he thong mang, khong hien thong bao.
	 */
	public static boolean isOnline(final Context context) {
		return isOnline(context, false);
	}

	/**
	 * Kiem tra he thong mang, neu chua ket noi va show = true se hien ra thong bao.
	 */
	public static boolean isOnline(final Context context, boolean show) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A null active network means no network at all.
			boolean isNetWorkConnected = connectivityManager.getActiveNetworkInfo() != null
					&& connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
			if (!isNetWorkConnected) {
				if (show) {
					showDialogTurnOnNetWork(context);
				}
			}
			return isNetWorkConnected;
		} catch (Exception e) {
			Utils.LOG(e);
			return false;
		}
	}

	/**
	 * Hien ra dialog yeu cau ket noi mang (toi da 5 lan), sau do chi hien toast.
	 */
	private static void showDialogTurnOnNetWork(final Context context) {
		// new Handler() needs a Looper on the calling thread. Without one, the exception is caught
		// in isOnline, which returns false as it would anyway.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (mIsShowToast < 5) {
					mIsShowToast += 1;
					Utils.LOG("mIsShowToast = " + mIsShowToast);
					try {
						Intent dialog = new Intent(context, DialogRequireInternet.class);
						// Starting an activity from the application context requires a new task.
						dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.getApplicationContext().startActivity(dialog);
					} catch (Exception e) {
						Utils.LOG(e);
						Toast.makeText(context, context.getString(R.string.msg_toast_connect_network),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context, context.getString(R.string.msg_toast_connect_network),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

}
