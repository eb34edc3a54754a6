/*
 * Builds a filterable ArrayAdapter over the country's cities, each row showing the city's
 * toString. The search menu item feeds typed text to the adapter's filter. A tap finishes the
 * screen with RESULT_OK and the tapped city's server id under KEY_CITY_SERVER_ID. A missing
 * country extra is read as -1 before the lookup.
 */
package kz.obrilia.app.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.model.City;
import kz.obrilia.app.model.Country;

/**
 * Shows the cities of the country whose server id comes in KEY_COUNTRY_SERVER_ID, from the local
 * database. The tapped city's server id is returned as the result.
 */
public class CitiesListActivity extends GenericActivity implements
        AdapterView.OnItemClickListener {

    public static final String KEY_COUNTRY_SERVER_ID = "key_country_server_id";
    public static final String KEY_CITY_SERVER_ID = "key_city_server_id";

    ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListView = (ListView) findViewById(R.id.list_view);

        // When no country matches the id, an empty list is shown instead of failing.
        Country country = Country.getByServerId(mDbHelper,
                getIntent().getLongExtra(KEY_COUNTRY_SERVER_ID, -1));
        List<City> cities = country == null ? new ArrayList<City>() : country.getCities();
        mListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, cities));
        mListView.setOnItemClickListener(this);

        setToolbarTitle(getTitle().toString());
    }

    @Override
    protected int getLayoutResource() {
        // Reuses the countries list layout, which must contain the list_view this screen looks up.
        return R.layout.activity_countries_list;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // As in the countries list, the search item is shown only when there is something to
        // filter.
        if (mListView.getAdapter().getCount() == 0) {
            // Returning false keeps the options menu from being shown.
            return false;
        }
        getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets SearchView handle submission itself, through the searchable
                // info set above.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                ((ArrayAdapter) mListView.getAdapter()).getFilter().filter(newText);
                // ArrayAdapter's filter keeps items whose toString, or a word in it, starts with
                // the text. Filtering runs in the background, and an empty text restores the full
                // list.
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Read from the adapter, so after filtering the position refers to the filtered list.
        City city = (City) adapterView.getAdapter().getItem(i);
        // The caller reads the city's server id, not a local id, under KEY_CITY_SERVER_ID.
        Intent intent = new Intent();
        intent.putExtra(KEY_CITY_SERVER_ID, city.getServerId());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
