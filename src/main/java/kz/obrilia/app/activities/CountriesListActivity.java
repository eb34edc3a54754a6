/*
 * Shows the stored countries and returns the chosen one's server id as the result. When the local
 * table is empty, fetchCountries clears the country and city tables and downloads countries and
 * then cities in sequence. Each request carries a last-change time read from shared preferences.
 * The search menu appears only once the list has entries and filters it as the query changes. A
 * failed step shows the retry button, which restarts the whole download.
 */
package kz.obrilia.app.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.model.City;
import kz.obrilia.app.model.Country;
import kz.obrilia.app.utils.TotalStepRestClient;
import kz.obrilia.app.utils.Const;

import org.apache.http.Header;

public class CountriesListActivity extends GenericActivity implements
		AdapterView.OnItemClickListener {


	public static final String KEY_COUNTRY_SERVER_ID = "key_country_server_id";

	@InjectView(R.id.list_view)
	ListView mListView;
	@InjectView(R.id.btn_repeat_load)
	Button btnRepeatLoading;

	SharedPreferences mPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ButterKnife.inject(this);

		mPreferences = getSharedPreferences(Const.KEY_SHARED_PREFERENCES,
				Context.MODE_MULTI_PROCESS);

		// An empty table triggers a download; otherwise the cached rows are shown and no network
		// call is made.
		List<Country> countries = Country.getAll(mDbHelper);
		if (countries.size() == 0) {
			fetchCountries();
		} else {
			mListView.setAdapter(new ArrayAdapter<>(this,
					android.R.layout.simple_list_item_1, countries));
		}

		mListView.setOnItemClickListener(this);
        setToolbarTitle(getTitle().toString());
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_countries_list;
	}

	/**
	 * Получение списка стран
	 */
	@OnClick(R.id.btn_repeat_load)
	public void fetchCountries() {
		// Hidden while a request runs and shown again on any failure, so a retry can start only
		// after a request has ended.
		btnRepeatLoading.setVisibility(View.GONE);
		showProgressDialog(R.string.loading);

		// Cities are cleared together with countries and are refetched only after the countries
		// are saved successfully.
		mDbHelper.clearTable(Country.class);
		mDbHelper.clearTable(City.class);
		// Defaults to 0 when no time has been stored; the value is formatted into the request URL.
		long lastChangeMilliseconds = mPreferences.getLong(
				Const.KEY_LAST_CHANGE_COUNTRIES, 0);

		String url = String.format(getString(R.string.api_get_countries),
				lastChangeMilliseconds);

		TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
				String response = new String(bytes);
				// fetchCities runs only if populateCountries reports success; on false the retry
				// button is shown.
				if (mDbHelper.populateCountries(response)) {
					fetchCities();
				} else {
					btnRepeatLoading.setVisibility(View.VISIBLE);
				}
				dismissProgressDialog();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes,
                                  Throwable throwable) {
				handleError(statusCode, throwable);
				dismissProgressDialog();
				btnRepeatLoading.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Загрузка всех городов
	 */
	private void fetchCities() {
		long lastChangeMilliseconds = mPreferences.getLong(
				Const.KEY_LAST_CHANGE_CITIES, 0);

		String url = String.format(getString(R.string.api_get_cities),
				lastChangeMilliseconds);

		TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
				String response = new String(bytes);
				if (mDbHelper.populateCities(response)) {
					// The list is filled only once cities are stored too. If populateCities fails,
					// the list stays without an adapter and the retry button shows.
					List<Country> countries = Country.getAll(mDbHelper);
                    mListView.setAdapter(new ArrayAdapter<>(CountriesListActivity.this,
                            android.R.layout.simple_list_item_1,
                            countries));

                    // Rebuilds the options menu now that the adapter has entries, so
                    // onCreateOptionsMenu adds the search item it skipped earlier.
                    invalidateOptionsMenu();
                } else {
					btnRepeatLoading.setVisibility(View.VISIBLE);
				}
				dismissProgressDialog();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes,
                                  Throwable throwable) {
				handleError(statusCode, throwable);
				dismissProgressDialog();
				btnRepeatLoading.setVisibility(View.VISIBLE);
			}
		});
	}

	private void handleError(int code, Throwable throwable) {
		// The default text joins the status code and the throwable's message, e.g. "Status code:
		// 500, ..."; only code 0 is replaced by the no-connection string.
		String message = String.format("Status code: %s, %s", code,
				throwable.getMessage());
		switch (code) {
		case 0:
			message = getString(R.string.no_internet_connection);
			break;
		default:
			break;
		}
		showToast(message);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With no adapter or zero rows, no menu is inflated and false is returned, so no menu
		// shows until invalidateOptionsMenu runs after loading.
		if (mListView.getAdapter() != null
                && mListView.getAdapter().getCount() != 0) {
			getMenuInflater().inflate(R.menu.search_menu, menu);
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

			MenuItem item = menu.findItem(R.id.action_search);
			SearchView searchView = (SearchView) item.getActionView();

			searchView.setSearchableInfo(searchManager
					.getSearchableInfo(getComponentName()));

			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String newText) {
					// Returning false leaves the submit action to the SearchView's default
					// handling.
					return false;
				}

                @Override
                public boolean onQueryTextChange(String newText) {
                    ((ArrayAdapter)mListView.getAdapter()).getFilter().filter(newText);
                    return true;
                }
            });

            return super.onCreateOptionsMenu(menu);
        }
        return false;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i,
                            long l) {
		// Reads the item from the adapter rather than a stored list, so the position maps into the
		// currently filtered items.
		Country country = (Country) adapterView.getAdapter().getItem(i);
		Intent intent = new Intent();
		intent.putExtra(KEY_COUNTRY_SERVER_ID, country.getServerId());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
