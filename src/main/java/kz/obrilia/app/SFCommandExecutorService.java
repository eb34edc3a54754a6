/*
 * Takes execute and cancel requests as start intents, keyed by request id, and keeps each running
 * command in a map that the start, finish and cancel paths share under one lock. A command leaves
 * the map when it sends any result other than progress. The wrapping receiver then forwards that
 * result to the caller's receiver. Each removal, each cancel and each start without an intent
 * tries to stop the service with the latest start id.
 */
package kz.obrilia.app;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.SparseArray;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kz.obrilia.app.handlers.SFBaseCommand;

/**
 * Runs the commands that SFServiceHelper sends, each on its own thread without a Looper. A command
 * is running until it reports success or failure, not until doExecute returns; the service stops
 * when none is running.
 */
public class SFCommandExecutorService extends Service {
	public static final String ACTION_EXECUTE_COMMAND = "kz.obrilia.app.ACTION_EXECUTE_COMMAND";
	public static final String ACTION_CANCEL_COMMAND = "kz.obrilia.app.ACTION_CANCEL_COMMAND";
	public static final String EXTRA_REQUEST_ID = "kz.obrilia.app.EXTRA_REQUEST_ID";
	public static final String EXTRA_STATUS_RECEIVER = "kz.obrilia.app.STATUS_RECEIVER";
	public static final String EXTRA_COMMAND = "kz.obrilia.app.EXTRA_COMMAND";

	/**
	 * A cached pool reuses an idle thread or starts a new one, so a long command does not hold up
	 * the others.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final SparseArray<SFBaseCommand> runningCommands = new SparseArray<>();
	/**
	 * stopSelf(lastStartId) does nothing if a later start has arrived since, so a request that
	 * races with stopping still runs.
	 */
	private int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		if (intent == null) {
			stopIfIdle();
			return START_NOT_STICKY;
		}
		final int requestId = intent.getIntExtra(EXTRA_REQUEST_ID, -1);
		if (ACTION_EXECUTE_COMMAND.equals(intent.getAction())) {
			final SFBaseCommand command = intent.getParcelableExtra(EXTRA_COMMAND);
			final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);
			final Intent requestIntent = intent;
			synchronized (runningCommands) {
				runningCommands.put(requestId, command);
			}
			executor.execute(new Runnable() {
				@Override
				public void run() {
					// With no Handler, this receiver's onReceiveResult runs on the thread that
					// sends. The removal and the forwarding therefore happen on the command's
					// thread.
					command.execute(requestIntent, getApplicationContext(), new ResultReceiver(null) {
						@Override
						protected void onReceiveResult(int resultCode, Bundle resultData) {
							if (resultCode != SFBaseCommand.RESPONSE_PROGRESS) {
								finished(requestId);
							}
							if (receiver != null) {
								receiver.send(resultCode, resultData);
							}
						}
					});
				}
			});
		} else if (ACTION_CANCEL_COMMAND.equals(intent.getAction())) {
			synchronized (runningCommands) {
				SFBaseCommand command = runningCommands.get(requestId);
				if (command != null) {
					command.cancel();
				}
			}
			// Cancelling only signals the command, which stays in the map until it reports. So
			// this stops the service only when the id was not running and nothing else is.
			stopIfIdle();
		}
		return START_NOT_STICKY;
	}

	private void finished(int requestId) {
		synchronized (runningCommands) {
			runningCommands.remove(requestId);
		}
		stopIfIdle();
	}

	private void stopIfIdle() {
		synchronized (runningCommands) {
			if (runningCommands.size() == 0) {
				stopSelf(lastStartId);
			}
		}
	}

	@Override
	public void onDestroy() {
		executor.shutdown();
		super.onDestroy();
	}
}
