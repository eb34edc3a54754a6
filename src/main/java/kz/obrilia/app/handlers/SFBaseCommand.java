package kz.obrilia.app.handlers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;

/**
 * A unit of long work, carried to SFCommandExecutorService as a Parcelable. doExecute may return
 * before the work is done: the result is known only when notifySuccess or notifyFailure is called.
 */
public abstract class SFBaseCommand implements Parcelable {
	public static final int RESPONSE_SUCCESS = 0;
	public static final int RESPONSE_FAILURE = 1;
	public static final int RESPONSE_PROGRESS = 2;

	private ResultReceiver sfCallback;
	protected volatile boolean cancelled = false;

	public final void execute(Intent intent, Context context, ResultReceiver callback) {
		this.sfCallback = callback;
		doExecute(intent, context, callback);
	}

	public abstract void doExecute(Intent intent, Context context, ResultReceiver callback);

	public void cancel() {
		cancelled = true;
	}

	protected void notifySuccess(Bundle data) {
		sendUpdate(RESPONSE_SUCCESS, data);
	}

	protected void notifyFailure(Bundle data) {
		sendUpdate(RESPONSE_FAILURE, data);
	}

	protected void sendUpdate(int resultCode, Bundle data) {
		if (sfCallback != null) {
			sfCallback.send(resultCode, data);
		}
	}
}
