package kz.obrilia.app;

import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the outcome of a request. requestId lets one listener match each reply to the request
 * it sent when several are pending.
 */
public interface SFServiceCallbackListener {
	/**
	 * Callback Listener, this is executed when any request gets back data
	 * 
	 * @param requestId
	 *            : Unique identifier
	 * @param intent
	 *            : The data passed from the request initiated by the requesting
	 *            Fragment / Activity
	 * @param resultCode
	 *            : OK / Error
	 * @param resultData
	 *            : includes the data results
	 */
	public abstract void onServiceCallback(int requestId, Intent intent,
			int resultCode, Bundle resultData);
}
