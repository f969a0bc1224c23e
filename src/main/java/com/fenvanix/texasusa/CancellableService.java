/*
 * Base of the cache's worker services. onStartCommand runs on the main thread and marks a CANCEL
 * the moment it arrives. onHandleIntent runs on the single worker thread: it unmarks a CANCEL once
 * the queue reaches it and passes every other request to handle(). A subclass calls cancelled()
 * before it starts work and checks cancelMarks while it works, so a request queued before a CANCEL
 * sees the mark and stops, and one queued after it doesn't. Results go out through broadcast(),
 * which copies the request's extras so that a receiver can tell which request each broadcast
 * belongs to.
 */
package com.fenvanix.texasusa;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An IntentService of the cache: a CANCEL naming a request's key cancels the requests for that
 * key queued before it (see CancelMarks), and every broadcast carries the request's extras.
 */
abstract class CancellableService extends IntentService {
	static final String EXTRA_ERROR_MESSAGE = "com.fenvanix.texasusa.extra.ERROR_MESSAGE";

	/** Keys with a CANCEL pending. */
	final CancelMarks cancelMarks = new CancelMarks();
	/**
	 * The action that marks an intent as a CANCEL rather than as work.
	 */
	private final String cancelAction;
	/**
	 * Sent by cancelled() when a request is dropped before it starts.
	 */
	private final String cancelledBroadcast;
	/**
	 * The extra that holds a request's key; FileDownloader uses the source URI.
	 */
	private final String keyExtra;
	/** The foreground notification's id; 0 if the service is not started in the foreground. */
	private final int notificationId;

	CancellableService(String name, String cancelAction, String cancelledBroadcast, String keyExtra,
			int notificationId) {
		super(name);
		this.cancelAction = cancelAction;
		this.cancelledBroadcast = cancelledBroadcast;
		this.keyExtra = keyExtra;
		this.notificationId = notificationId;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// startForeground is repeated on every start call, so the service stays in the foreground
		// while requests keep arriving.
		if (notificationId != 0) {
			startForeground(notificationId, notification(this));
		}
		// A CANCEL must reach the running request, so it is marked here, not on the worker.
		if (intent != null && cancelAction.equals(intent.getAction())) {
			cancelMarks.add(intent.getStringExtra(keyExtra));
		}
		// The superclass queues every intent, CANCELs included, for onHandleIntent on the worker.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		// A null intent carries no request and is skipped.
		if (intent == null) return;
		String key = intent.getStringExtra(keyExtra);
		if (cancelAction.equals(intent.getAction())) {
			// Every request queued before this CANCEL has been handled.
			cancelMarks.remove(key);
			return;
		}
		// The key may be null here; each subclass checks it itself.
		handle(intent, key);
	}

	/** Does the request (not a CANCEL) for the key, on the worker. */
	abstract void handle(Intent request, String key);

	/** The notification of the cache's foreground workers. */
	private static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	/** True, having broadcast CANCELLED, if a CANCEL for the key is pending. */
	boolean cancelled(Intent request, String key) {
		// With no CANCEL pending, nothing is broadcast and the caller goes on.
		if (!cancelMarks.has(key)) return false;
		broadcast(cancelledBroadcast, request, null);
		return true;
	}

	/** Broadcasts the action locally with the request's extras, and the error message if not null. */
	void broadcast(String action, Intent request, String message) {
		// putExtras copies all of the request's extras, so the broadcast carries the same key and
		// paths the request had.
		Intent intent = new Intent(action).putExtras(request);
		if (message != null) {
			intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		}
		send(this, intent);
	}

	/** Sends the broadcast, in the default category, to the app's local receivers. */
	static void send(Context context, Intent intent) {
		// An intent's categories must all appear in a receiver's filter, so a receiver's filter
		// has to list the default category to get these broadcasts.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}
}
