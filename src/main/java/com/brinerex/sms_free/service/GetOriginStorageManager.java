/*
 * Periodically asks the server for alternate storage bases on a background HandlerThread and
 * writes them into the shared URLBuilder. startProcess posts one immediate request, plus a delayed
 * task that re-posts itself every storageInterval seconds. That task skips the request while
 * paused or while another request is still running. The flags are volatile because they are
 * written on the caller's thread and read on the handler thread. cancelProcess sets isStop, and
 * stop() quits the thread and clears the singleton once no request is in flight.
 */
package com.brinerex.sms_free.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import com.brinerex.sms_free.RingPreferences;
import com.brinerex.sms_free.Utils;
import com.brinerex.sms_free.model.OriginStorage;
import com.brinerex.sms_free.request.DownService;
import com.brinerex.sms_free.request.URLBuilder;

public class GetOriginStorageManager {
	private static GetOriginStorageManager instance;
	private Handler handler;
	private HandlerThread handlerThread;
	/**
	 * Zero until the first request finishes; while it is zero, runProcess also posts an immediate
	 * request.
	 */
	private int runCounter = 0;
	private volatile boolean isPause = true;
	private volatile boolean isStop = true;
	private volatile boolean isWaitingToDone = false;

	private GetOriginStorageManager() {
		runCounter = 0;
		handlerThread = new HandlerThread("GetOriginStorageManager", Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
	}

	public static GetOriginStorageManager getInstance() {
		if (instance == null) {
			synchronized (GetOriginStorageManager.class) {
				instance = new GetOriginStorageManager();
			}
		}
		return instance;
	}

	public void pauseProcess() {
		isPause = true;
	}

	public void resumeProcess() {
		isPause = false;
		isStop = false;
		isWaitingToDone = false;
	}

	public void startProcess() {
		runCounter = 0;
		resumeProcess();
		runProcess();
	}

	/**
	 * Created lazily on the background thread's looper. stop() sets it to null together with the
	 * thread.
	 */
	private Handler getHandler() {
		if (handler == null) {
			handler = new Handler(handlerThread.getLooper());
		}
		return handler;
	}

	private void runProcess() {
		// storageInterval is in seconds, so the default 60 gives 60000 ms.
		long delayRun = RingPreferences.getInstance().getInteger("storageInterval", 60)
				* 1000L;
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					if (handlerThread == null || isStop)
						return;
					if (!isWaitingToDone && !isPause) {
						requestOriginStorage();
					}
					// Reschedules itself even when the request was skipped; the chain ends only
					// when isStop is set or the thread is gone.
					runProcess();
				} catch (Exception e) {
					Utils.LOG(e);
				}
			}
		};
		getHandler().postDelayed(task, delayRun);
		// Only the first scheduling posts an immediate request. requestOriginStorage sets
		// runCounter to 1, so later reschedules skip it.
		if (runCounter == 0) {
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					requestOriginStorage();
				}
			});
		}
	}

	public void cancelProcess() {
		isStop = true;
		pauseProcess();
		stop();
	}

	private void stop() {
		// While a request is in flight, teardown is deferred; requestOriginStorage calls stop()
		// again when it finishes.
		if (isStop && !isWaitingToDone) {
			if (handlerThread != null) {
				handlerThread.quit();
				handler = null;
				handlerThread = null;
			}
			instance = null;
		}
	}

	private void requestOriginStorage() {
		try {
			isWaitingToDone = true;
			OriginStorage originStorage = DownService.getOriginStorage();
			if (originStorage != null) {
				URLBuilder url = URLBuilder.getInstance();
				if (!TextUtils.isEmpty(originStorage.getFolderSupport())) {
					url.setFolderSupport(originStorage.getFolderSupport());
				}
				if (!TextUtils.isEmpty(originStorage.getStorageNCVN())) {
					url.setStorageNCVN(originStorage.getStorageNCVN());
				}
				if (!TextUtils.isEmpty(originStorage.getStorageOrigin())) {
					url.setStorageOrigin(originStorage.getStorageOrigin());
				}
				// Only a builder still on the ot fallback adopts the server's lang, and only when
				// that lang is longer than three characters and not itself ot. substring(3) then
				// saves the part after it, so en_US stores US.
				if (url.getLangCountry().toLowerCase().contains("ot")) {
					if (!originStorage.getLang().toLowerCase().contains("ot") && originStorage.getLang().length() > 3) {
						url.setLangCountry(originStorage.getLang());
						RingPreferences.getInstance().putValue("setting_country", originStorage.getLang().substring(3));
					}
				}
			}
		} catch (Exception e) {
			Utils.LOG(e, "RequestOriginStorage failed");
		}
		// Reset even after a failure so the periodic task can run again. The stop() call here
		// completes a cancel that arrived during the request.
		isWaitingToDone = false;
		runCounter = 1;
		stop();
	}
}
