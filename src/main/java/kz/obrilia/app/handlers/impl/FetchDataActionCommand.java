/*
 * Loads server data into the local database through a chain of asynchronous HTTP requests, picked
 * by the load type. For ALL it may first get a location fix to find the nearest stored city, then
 * loads categories, services, places for that city or the person's city, and finally rooms if none
 * are stored yet. PLACES loads one city's places, and PHOTOS clears and reloads albums, then
 * photos. Each step starts the next from its success callback, and an empty body or HTTP failure
 * ends the chain with a failure notification. Only the type and city id are parceled; the other
 * state is set in doExecute before any load runs.
 */
package kz.obrilia.app.handlers.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.handlers.SFBaseCommand;
import kz.obrilia.app.model.Album;
import kz.obrilia.app.model.City;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.model.Photo;
import kz.obrilia.app.model.Room;
import kz.obrilia.app.utils.Const;
import kz.obrilia.app.utils.DBHelper;
import kz.obrilia.app.utils.TotalStepRestClient;

import org.apache.http.Header;

/**
 * Acts as its own Google API connection and location listener, so location callbacks can start the
 * load chain on this same command.
 */
public class FetchDataActionCommand extends SFBaseCommand implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {


    /**
     * Runtime state is filled by doExecute and is not written to the parcel, so a command rebuilt
     * from a parcel has these as null until doExecute runs.
     */
    private SharedPreferences mPreferences;
    private Context mContext;
    private LoadType mType;
    private long mCityServerId;
    private Person mAuthorizedPerson;
    private DBHelper mDbHelper;

    /**
     * ALL runs the full chain that ends with rooms; PLACES loads one city's places; PHOTOS loads
     * albums, then photos.
     */
    public enum LoadType {
        ALL,
        PLACES,
        PHOTOS
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order has to match the reads in the parcel constructor: type first, then city
        // id.
        dest.writeSerializable(mType);
        dest.writeLong(mCityServerId);
    }

    private FetchDataActionCommand(Parcel in) {
        mType = (LoadType) in.readSerializable();
        mCityServerId = in.readLong();
    }

    public static final Parcelable.Creator<FetchDataActionCommand> CREATOR = new Parcelable.Creator<FetchDataActionCommand>() {
        public FetchDataActionCommand createFromParcel(Parcel in) {
            return new FetchDataActionCommand(in);
        }

        public FetchDataActionCommand[] newArray(int size) {
            return new FetchDataActionCommand[size];
        }
    };

    /**
     * cityServerId is read only on the PLACES path.
     */
    public FetchDataActionCommand(LoadType type, long cityServerId) {
        super();
        this.mType = type;
        this.mCityServerId = cityServerId;
    }

    @Override
    public void doExecute(Intent intent, Context context, ResultReceiver callbackReceiver) {
        this.mContext = context;
        // These preferences hold the last-change values that go into the category and service
        // request URLs.
        mPreferences = mContext.getSharedPreferences(Const.KEY_SHARED_PREFERENCES, Context.MODE_MULTI_PROCESS);
        DBHelper.init(context);
        mDbHelper = DBHelper.getHelper();
        mAuthorizedPerson = Person.getLoggedInPerson(mDbHelper);

        switch (mType) {
            case ALL:
                LocationManager lm = (LocationManager) mContext
                        .getSystemService(Context.LOCATION_SERVICE);
                boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                // With neither provider enabled no fix can arrive, so the chain starts at once on
                // a new thread with mNearestCity null, and loadServices then uses the person's
                // city. Otherwise the first location fix, or a connection failure, starts it.
                if (!gps_enabled && !network_enabled) {
                    new Thread() {
                        @Override
                        public void run() {
                            loadCategories();
                        }
                    }.start();
                } else {
                    buildGoogleApiClient();
                }
                break;
            case PLACES:
                // If this lookup gives null, loadPlaces ends a PLACES load with a success that
                // carries no data.
                City city = City.getByServerId(mDbHelper, mCityServerId);
                loadPlaces(city);
                break;
            case PHOTOS:
                loadAlbums();
                break;
        }
    }

    private void loadCategories() {
        // The stored last-change value, or 0 if none was saved, is formatted into the URL.
        long lastChange = mPreferences.getLong(Const.KEY_LAST_CHANGE_CATEGORIES, 0);
        final String url = String.format(mContext.getString(R.string.api_get_categories), lastChange);
        TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is decoded with the platform default charset, and an empty body counts
                // as a failure.
                String response = new String(responseBody);
                if (TextUtils.isEmpty(response)) {
                    notifyFailure(statusCode, "No data for " + url);
                } else {
                    mDbHelper.populateCategories(response);
                    loadServices();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                notifyFailure(statusCode, responseBody == null ? null : new String(responseBody));
            }
        });
    }

    private void loadServices() {
        long lastChange = mPreferences.getLong(Const.KEY_LAST_CHANGE_SERVICES, 0);
        // Same last-change pattern as categories, keyed separately for services.
        final String url = String.format(mContext.getString(R.string.api_get_services), lastChange);
        // A response timeout of 30000 ms, passed only on this request.
        TotalStepRestClient.get(url, null, 30000, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                if (TextUtils.isEmpty(response)) {
                    notifyFailure(statusCode, "No data for " + url);
                } else {
                    mDbHelper.populateServices(response);
                    // The city from the location fix takes priority; without a fix, the logged-in
                    // person's city is used.
                    loadPlaces(mNearestCity != null ? mNearestCity : mAuthorizedPerson.getCity());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                notifyFailure(statusCode, responseBody == null ? null : new String(responseBody));
            }
        });
    }

    private void loadPlaces(City city) {
        // A null city skips the places request: ALL goes on to rooms, and the other types finish
        // with a null bundle.
        if (city == null) {
            if (mType == LoadType.ALL) {
                loadRooms();
            } else {
                notifySuccess(null);
            }
        } else {
            final City finalCity = city;
            // The URL takes the city's server id and its own last-change value, so each city is
            // fetched from its own point.
            final String url = String.format(mContext.getString(R.string.api_get_places_for_city),
                    city.getServerId(), city.getLastChange());
            TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);
                    if (TextUtils.isEmpty(response)) {
                        notifyFailure(statusCode, "No data for " + url);
                    } else {
                        // If the command is cancelled during a PLACES load, the response is
                        // dropped and the places table is cleared, and neither success nor failure
                        // is reported.
                        if (cancelled && mType == LoadType.PLACES) {
                            mDbHelper.clearPlaces();
                        } else {
                            mDbHelper.populatePlaces(finalCity, response);
                            if (mType == LoadType.ALL) {
                                loadRooms();
                            } else {
                                Bundle data = new Bundle();
                                // A PLACES success returns the city under "city" so the receiver
                                // knows which city was loaded.
                                data.putSerializable("city", finalCity);
                                notifySuccess(data);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // This failure carries only the city, with no status code or body, unlike the
                    // other steps.
                    Bundle data = new Bundle();
                    data.putSerializable("city", finalCity);
                    notifyFailure(data);
                }
            });
        }
    }

    private void loadRooms() {
        // Rooms are fetched only while the table is empty; if any row exists, the chain ends with
        // success and makes no request.
        if (Room.hasRecords(mDbHelper)) {
            notifySuccess(null);
        } else {
            final String url = mContext.getString(R.string.api_get_rooms);
            TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);
                    if (TextUtils.isEmpty(response)) {
                        notifyFailure(statusCode, "No data for " + url);
                    } else {
                        Room.parseAndSaveArray(mDbHelper, response);
                        notifySuccess(null);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    notifyFailure(statusCode, responseBody == null ? null : new String(responseBody));
                }
            });
        }
    }

    private void loadAlbums() {
        //clear old data
        mDbHelper.clearTable(Photo.class);
        // Both tables are emptied before the request, so if the request fails they stay empty.
        mDbHelper.clearTable(Album.class);

        // Albums are filtered by the logged-in person's server id; for example, id 42 gives the
        // albums URL followed by "?profile_id=42".
        final String url = String.format("%s?profile_id=%d", mContext.getString(R.string.api_albums), mAuthorizedPerson.getServerId());
        TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                if (TextUtils.isEmpty(response)) {
                    notifyFailure(statusCode, "No data for " + url);
                } else {
                    mDbHelper.populateAlbums(response);
                    loadPhotos();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                notifyFailure(statusCode, responseBody == null ? null : new String(responseBody));
            }
        });
    }

    private void loadPhotos() {
        // This runs only after albums have been stored, and it sends no profile parameter.
        final String url = mContext.getString(R.string.api_photos);
        TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                if (TextUtils.isEmpty(response)) {
                    notifyFailure(statusCode, "No data for " + url);
                } else {
                    mDbHelper.populatePhotos(response);
                    notifySuccess(null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                notifyFailure(statusCode, responseBody == null ? null : new String(responseBody));
            }
        });
    }

    /**
     * Packs the status code and raw body into the failure bundle; "response" is null when the
     * failure came with no body.
     */
    private void notifyFailure(int statusCode, String response) {
        Bundle data = new Bundle();
        data.putInt("status_code", statusCode);
        data.putString("response", response);
        data.putString("error", "error!");
        notifyFailure(data);
    }

    /**
     * mGoogleApiClient is set by buildGoogleApiClient; mNearestCity is set by onLocationChanged
     * and read by loadServices.
     */
    GoogleApiClient mGoogleApiClient;
    City mNearestCity;

    @Override
    public void onConnected(Bundle bundle) {
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Updates are asked for every 1000 ms, but onLocationChanged stops them after the first
        // fix it handles.
        mLocationRequest.setInterval(1000);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Without a fix the load goes on as on the no-provider path, with the person's city.
        new Thread() {
            @Override
            public void run() {
                loadCategories();
            }
        }.start();
    }

    @Override
    public void onLocationChanged(Location location) {
        // The isConnected check lets only the first fix start the chain: the client is
        // disconnected here, so later callbacks do nothing.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.unregisterConnectionCallbacks(this);
            mGoogleApiClient.disconnect();
            List<City> cityList = City.getAll(mDbHelper);
            // The nearest city is chosen among the cities already stored in the database.
            mNearestCity = City.getNearestCity(cityList, location);
            // Loading runs on a new thread, as it does on the other paths.
            new Thread() {
                @Override
                public void run() {
                    loadCategories();
                }
            }.start();
        }
    }

    /**
     * The client is assigned before connect(), so the callbacks that use mGoogleApiClient find it
     * set.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mGoogleApiClient.connect();
    }
}
