/*
 * Refreshes the local country and city lists unless the stored last update is less than a day old.
 * It fetches countries and stores them, then fetches cities and stores them, and only then reports
 * success. Each request puts a stored last-change time into its URL. An empty reply, a failed
 * request or a failed store ends the chain with a failure bundle. No state is parcelled; doExecute
 * sets the context, preferences and database helper that the callbacks use.
 */
package kz.obrilia.app.handlers.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;

import kz.obrilia.app.R;
import kz.obrilia.app.handlers.SFBaseCommand;
import kz.obrilia.app.utils.Const;
import kz.obrilia.app.utils.DBHelper;
import kz.obrilia.app.utils.TotalStepRestClient;

import org.apache.http.Header;
import org.joda.time.DateTime;

public class FetchCountriesAndCitiesActionCommand extends SFBaseCommand {
	public static final String FAILURE_STATUS_CODE = "failure_status_code";
	public static final String FAILURE_CAUSE = "failure_cause";

	/**
	 * 86,400,000 ms, the length of one day.
	 */
	private final long MILLIS_IN_DAY = (1000 * 60 * 60 * 24);
	private DBHelper mDbHelper;
	SharedPreferences mPreferences;
	private Context mContext;

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<FetchCountriesAndCitiesActionCommand> CREATOR = new Parcelable.Creator<FetchCountriesAndCitiesActionCommand>() {
		public FetchCountriesAndCitiesActionCommand createFromParcel(Parcel source) {
			return new FetchCountriesAndCitiesActionCommand(source);
		}

		public FetchCountriesAndCitiesActionCommand[] newArray(int size) {
			return new FetchCountriesAndCitiesActionCommand[size];
		}
	};

	public FetchCountriesAndCitiesActionCommand() {
	}

	private FetchCountriesAndCitiesActionCommand(Parcel in) {
	}

	@Override
	public void doExecute(Intent intent, Context context, ResultReceiver callback) {
		mContext = context;
		mPreferences = mContext.getSharedPreferences(Const.KEY_SHARED_PREFERENCES, Context.MODE_MULTI_PROCESS);
		long currentTime = DateTime.now().getMillis();
		// With no stored time the default is exactly one day ago, so the difference equals
		// MILLIS_IN_DAY and the first run fetches. A stored time 23 hours back gives 82,800,000,
		// which is below the limit, so the command reports success without a request.
		long lastChangeTime = mPreferences.getLong(Const.KEY_LAST_UPDATE_COUNTRIES_AND_CITIES, currentTime - MILLIS_IN_DAY);
		if (currentTime - lastChangeTime >= MILLIS_IN_DAY) {
			try {
				// Waits one second on the executing thread before the first request; an interrupt
				// only prints its trace, and the fetch goes on.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The helper is set up only on this path, since only the fetch callbacks use it.
			DBHelper.init(context);
			mDbHelper = DBHelper.getHelper();
			fetchCountries();
		} else {
			notifySuccess(null);
		}
	}

	private void fetchCountries() {
		// 0 when no change time was stored; the value fills the slot in api_get_countries.
		long lastChangeTime = mPreferences.getLong(Const.KEY_LAST_CHANGE_COUNTRIES, 0);
		final String url = String.format(mContext.getString(R.string.api_get_countries), lastChangeTime);
		TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String countriesJson = new String(responseBody);
				// An empty body counts as a failure, carrying the HTTP status code and the URL in
				// the cause.
				if (TextUtils.isEmpty(countriesJson)) {
					notifyFailure(statusCode, "No data for " + url);
				} else {
					if (mDbHelper.populateCountries(countriesJson)) {
						// Cities are fetched only after the countries were stored.
						fetchCities();
					} else {
						// This failure bundle holds only FAILURE_CAUSE, with no status code.
						Bundle failureData = new Bundle();
						failureData.putString(FAILURE_CAUSE, "Countries not saved in local DB");
						notifyFailure(failureData);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				notifyFailure(statusCode, responseBody != null ? new String(responseBody) : null);
			}
		});
	}

	private void fetchCities() {
		long lastChangeTime = mPreferences.getLong(Const.KEY_LAST_CHANGE_CITIES, 0);
		final String url = String.format(mContext.getString(R.string.api_get_cities), lastChangeTime);
		TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String citiesJson = new String(responseBody);
				if (TextUtils.isEmpty(citiesJson)) {
					notifyFailure(statusCode, "No data for " + url);
				} else {
					if (mDbHelper.populateCities(citiesJson)) {
						// Success is sent only here, after both lists were stored, with a null
						// result bundle.
						notifySuccess(null);
					} else {
						Bundle failureData = new Bundle();
						failureData.putString(FAILURE_CAUSE, "Cities not saved in local DB");
						notifyFailure(failureData);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				notifyFailure(statusCode, responseBody != null ? new String(responseBody) : null);
			}
		});
	}

	/**
	 * Packs the status code and the message, which may be null, under the two public keys that
	 * receivers read.
	 */
	private void notifyFailure(int statusCode, String message) {
		Bundle bundle = new Bundle();
		bundle.putInt(FAILURE_STATUS_CODE, statusCode);
		bundle.putString(FAILURE_CAUSE, message);
		super.notifyFailure(bundle);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
