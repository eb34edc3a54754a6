package kz.obrilia.app.activities;

import android.os.Bundle;

import kz.obrilia.app.R;
import kz.obrilia.app.fragments.SelectCountryAndCityFragment;

/**
 * Hosts SelectCountryAndCityFragment, which returns the chosen city's local id under "key_city_id".
 */
public class SelectCountryAndCityActivity extends GenericActivity {

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_with_fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment shows the activity's title.
        setToolbarTitle(getTitle().toString());
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,
                    SelectCountryAndCityFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
