/*
 * Each request gets a new id and an intent that carries the command and a receiver. The intent
 * stays in the pending map until a non-progress result arrives or the request is cancelled.
 * Results from the service are posted to the main looper. From there they go to every listener
 * registered at that moment, together with the stored intent, so a listener can tell requests
 * apart by id, or by command class through check.
 */
package kz.obrilia.app;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.SparseArray;

import java.util.ArrayList;

import kz.obrilia.app.handlers.SFBaseCommand;
import kz.obrilia.app.handlers.impl.FetchCountriesAndCitiesActionCommand;
import kz.obrilia.app.handlers.impl.FetchDataActionCommand;

/**
 * Starts commands in SFCommandExecutorService and hands each result to the listeners as
 * onServiceCallback(requestId, requestIntent, resultCode, resultData), on the main thread.
 */
public class SFServiceHelper {
	private final ArrayList<SFServiceCallbackListener> currentListeners = new ArrayList<>();
	/**
	 * Intents of requests still waiting for a final result, keyed by request id. isPending and
	 * deliver both test whether an entry is present.
	 */
	private final SparseArray<Intent> pendingActivities = new SparseArray<>();
	private final Application application;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Starts at 1 and only grows, so callers can use -1 as a no-request marker.
	 */
	private int idCounter = 1;

	public SFServiceHelper(Application app) {
		this.application = app;
	}

	public void addListener(SFServiceCallbackListener currentListener) {
		currentListeners.add(currentListener);
	}

	public void removeListener(SFServiceCallbackListener currentListener) {
		currentListeners.remove(currentListener);
	}

	public int fetchCountriesAndCitiesAction() {
		return runRequest(new FetchCountriesAndCitiesActionCommand());
	}

	public int fetchDataAction(FetchDataActionCommand.LoadType type) {
		return fetchDataAction(type, -1);
	}

	public int fetchDataAction(FetchDataActionCommand.LoadType type, long cityServerId) {
		return runRequest(new FetchDataActionCommand(type, cityServerId));
	}

	public void cancelCommand(int requestId) {
		Intent i = new Intent(application, SFCommandExecutorService.class);
		i.setAction(SFCommandExecutorService.ACTION_CANCEL_COMMAND);
		i.putExtra(SFCommandExecutorService.EXTRA_REQUEST_ID, requestId);
		application.startService(i);
		// With the entry gone, deliver drops any result that still arrives for this id.
		pendingActivities.remove(requestId);
	}

	public boolean isPending(int requestId) {
		return pendingActivities.get(requestId) != null;
	}

	public boolean check(Intent intent, Class<? extends SFBaseCommand> clazz) {
		Parcelable commandExtra = intent.getParcelableExtra(SFCommandExecutorService.EXTRA_COMMAND);
		// Exact class match: a subclass of clazz gives false.
		return commandExtra != null && commandExtra.getClass().equals(clazz);
	}

	private void deliver(int requestId, int resultCode, Bundle resultData) {
		Intent originalIntent = pendingActivities.get(requestId);
		if (originalIntent == null) {
			return;
		}
		if (resultCode != SFBaseCommand.RESPONSE_PROGRESS) {
			pendingActivities.remove(requestId);
		}
		// Iterates over a copy so a listener can remove itself during its own callback.
		for (SFServiceCallbackListener currentListener : new ArrayList<>(currentListeners)) {
			currentListener.onServiceCallback(requestId, originalIntent, resultCode, resultData);
		}
	}

	private int runRequest(SFBaseCommand command) {
		final int requestId = idCounter++;
		Intent i = new Intent(application, SFCommandExecutorService.class);
		i.setAction(SFCommandExecutorService.ACTION_EXECUTE_COMMAND);
		i.putExtra(SFCommandExecutorService.EXTRA_COMMAND, command);
		i.putExtra(SFCommandExecutorService.EXTRA_REQUEST_ID, requestId);
		i.putExtra(SFCommandExecutorService.EXTRA_STATUS_RECEIVER, new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(final int resultCode, final Bundle resultData) {
				// Results come from the command's thread; listeners get them on the main thread.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						deliver(requestId, resultCode, resultData);
					}
				});
			}
		});
		// Ids only grow, so append adds each entry at the end of the sparse array.
		pendingActivities.append(requestId, i);
		application.startService(i);
		return requestId;
	}
}
