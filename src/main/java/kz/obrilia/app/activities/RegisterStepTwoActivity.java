/*
 * Second registration screen, where the user picks a country and then a city from list screens
 * opened for a result. On create it restores a city passed as the extra "city_id". When the local
 * database has no countries, it asks the service helper to download countries and cities and shows
 * a progress dialog until onServiceCallback reports success or failure. A tap on the country field
 * during that download is remembered in mOpenCountriesAfterLoading and replayed on success.
 * Choosing a new country clears the city, and nextStep reuses the incoming intent so the earlier
 * step's extras travel on.
 */
package kz.obrilia.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import kz.obrilia.app.R;
import kz.obrilia.app.model.City;
import kz.obrilia.app.model.Country;
import kz.obrilia.app.handlers.SFBaseCommand;

import org.joda.time.DateTime;

public class RegisterStepTwoActivity extends GenericActivity {

    /**
     * The request codes tell the two list screens' results apart in onActivityResult.
     */
    private static final int REQUEST_CODE_COUNTRY = 1;
    private static final int REQUEST_CODE_CITY = 2;

    @InjectView(R.id.tv_country)
    TextView tvCountry;
    @InjectView(R.id.tv_city)
    TextView tvCity;

    private Country mSelectedCountry;
    private City mSelectedCity;
    /**
     * showCountries sets this while the download is running, and the success callback reads it to
     * open the country list then.
     */
    private boolean mOpenCountriesAfterLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
        Intent received = getIntent();
        // start always puts city_id, with 0 when no city was given. Both fields are filled only
        // when getById finds a city; otherwise both selections stay null and the text views keep
        // their layout text.
        if (received.hasExtra("city_id")) {
            long cityId = received.getLongExtra("city_id", 0);
            mSelectedCity = City.getById(mDbHelper, cityId);
            if (mSelectedCity != null) {
                mSelectedCountry = mSelectedCity.getCountry();
                tvCountry.setText(mSelectedCountry.getName());
                tvCity.setText(mSelectedCity.getName());
            }
        }

        // Runs after the restore, so an empty country table triggers the download on create,
        // before the user taps anything.
        loadCountriesAndCitiesIfNeeded();

        setToolbarTitle(R.string.select_city);
        setToolbarType(ToolbarType.TRANSPARENT);
    }

    /**
     * Returns true only when it started a download, which callers read as "the list is not ready
     * yet". Only the country count is checked; cities are not counted.
     */
    private boolean loadCountriesAndCitiesIfNeeded() {
        boolean loadingStarted = false;
        // check if we must download countries and cities
        if (Country.getCount(mDbHelper) == 0) {
            showProgressDialog(R.string.loading_countries_cities);
            getServiceHelper().fetchCountriesAndCitiesAction();
            loadingStarted = true;
        }
        return loadingStarted;
    }

    /**
     * Branches on resultCode alone, after the parent has handled the call. Success and failure
     * both dismiss the progress dialog, while progress updates only show a toast and leave the
     * dialog open.
     */
    @Override
    public void onServiceCallback(int requestId, Intent requestIntent, int resultCode, Bundle resultData) {
        super.onServiceCallback(requestId, requestIntent, resultCode, resultData);
        switch (resultCode) {
            case SFBaseCommand.RESPONSE_SUCCESS:
                // countries loaded processing
                showToast("cities loaded");
                dismissProgressDialog();
                // Replays a country tap made during loading. If the download stored countries,
                // showCountries opens the list; if the table is still empty, it requests the
                // download again.
                if (mOpenCountriesAfterLoading) {
                    showCountries();
                }
                break;
            case SFBaseCommand.RESPONSE_FAILURE:
                // an error occurred while loading
                showToast(R.string.countries_and_cities_not_loaded);
                dismissProgressDialog();
                break;
            case SFBaseCommand.RESPONSE_PROGRESS:
                // loading progress
                showToast("cities loading progress");
                break;
            default:
                break;
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_register_step_two;
    }

    @OnClick(R.id.tv_country)
    public void showCountries() {
        // A tap while the table is empty requests the download instead of opening an empty list.
        // The list then opens from the success callback.
        boolean loadingStarted = loadCountriesAndCitiesIfNeeded();
        if (!loadingStarted) {
            Intent countryIntent = new Intent(this, CountriesListActivity.class);
            startActivityForResult(countryIntent, REQUEST_CODE_COUNTRY);
        } else {
            mOpenCountriesAfterLoading = true;
        }
    }

    @OnClick(R.id.tv_city)
    public void showCities() {
        // The city list needs the country's server id, so a country must be chosen first.
        if (mSelectedCountry == null) {
            showToast(R.string.first_select_country);
        } else {
            Intent cityIntent = new Intent(this, CitiesListActivity.class);
            cityIntent.putExtra(CitiesListActivity.KEY_COUNTRY_SERVER_ID, mSelectedCountry.getServerId());
            startActivityForResult(cityIntent, REQUEST_CODE_CITY);
        }
    }

    @OnClick(R.id.btn_confirm)
    public void nextStep() {
        if (mSelectedCity == null) {
            showToast(R.string.select_city);
        } else {
            // Reuses the received intent, retargeted to step three, so the extras from start
            // (name, surname, avatar, gender, birth_date) go along. city_id is overwritten with
            // the selected city's server id.
            Intent intent = getIntent();
            intent.setClass(this, RegisterStepThreeActivity.class);
            intent.putExtra("city_id", mSelectedCity.getServerId());
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result, or one without data, leaves the selection unchanged.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case REQUEST_CODE_COUNTRY:
                    // Gives -1 when the extra is missing.
                    long countryId = data.getLongExtra(CountriesListActivity.KEY_COUNTRY_SERVER_ID, -1);
                    mSelectedCountry = Country.getByServerId(mDbHelper, countryId);
                    tvCountry.setText(mSelectedCountry.getName());
                    // A new country invalidates any city chosen before, so the city is cleared and
                    // its label is reset.
                    mSelectedCity = null;
                    tvCity.setText(getString(R.string.not_set));
                    break;
                case REQUEST_CODE_CITY:
                    long cityId = data.getLongExtra(CitiesListActivity.KEY_CITY_SERVER_ID, -1);
                    mSelectedCity = City.getByServerId(mDbHelper, cityId);
                    tvCity.setText(mSelectedCity.getName());
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Packs the first step's answers into extras. onCreate reads only city_id, and nextStep
     * carries the rest on.
     */
    public static void start(Context context, String name, String surname, String avatar, int gender, DateTime dateOfBirth, City city) {
        Intent intent = new Intent(context, RegisterStepTwoActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("surname", surname);
        intent.putExtra("avatar", avatar);
        intent.putExtra("gender", gender);
        intent.putExtra("birth_date", dateOfBirth);
        // 0 stands for no city; onCreate then calls getById with 0.
        intent.putExtra("city_id", city != null ? city.getId() : 0L);
        context.startActivity(intent);
    }
}
