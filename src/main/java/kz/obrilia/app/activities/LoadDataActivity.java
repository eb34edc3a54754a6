package kz.obrilia.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pixplicity.easyprefs.library.Prefs;

import kz.obrilia.app.R;
import kz.obrilia.app.SFBaseActivity;
import kz.obrilia.app.handlers.impl.FetchDataActionCommand;
import kz.obrilia.app.model.City;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.model.Place;
import kz.obrilia.app.utils.DBHelper;
import kz.obrilia.app.utils.Const;
import kz.obrilia.app.handlers.SFBaseCommand;

/**
 * Loading screen. It checks Google Play Services, fetches all data through the service helper,
 * then opens MainActivity and finishes.
 */
public class LoadDataActivity extends SFBaseActivity {

    private static final String KEY_CITY = "key_city";
    private static final int REQUEST_CODE_INSTALL_GOOGLE_SERVICES = 1000;

    public static final String REQUEST_SERVICE_LOAD_DATA = "request_service_load_data";

    @InjectView(R.id.view_progress) View viewProgress;
    @InjectView(R.id.btn_restart) Button btnRestart;

    SharedPreferences mPreferences;
    DBHelper mDbHelper;
    Person mPerson;
    /**
     * Stays -1 until startLoadData runs, and is -1 again after a load failed with no places
     * stored. onResume uses that value to tell "no load under way" apart from a real request id.
     */
    private int requestId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Инжекция и разметка UI.
        setContentView(R.layout.activity_load);
        ButterKnife.inject(this);

        // MODE_MULTI_PROCESS lets other processes sharing this file see each other's writes.
        mPreferences = getSharedPreferences(Const.KEY_SHARED_PREFERENCES, MODE_MULTI_PROCESS);

        // Инициализация DBHelper
        DBHelper.init(getApplicationContext());
        // init must run before getHelper. onDestroy releases the helper, so each creation pairs
        // with one release.
        mDbHelper = DBHelper.getHelper();

        mPerson = Person.getLoggedInPerson(mDbHelper);

        // Проверка доступности сервиса Google Play
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Google Play Services не доступны
        if(status != ConnectionResult.SUCCESS) {
            // Показываем диалог для установки сервисов пользователем
            GooglePlayServicesUtil.getErrorDialog(status, this, REQUEST_CODE_INSTALL_GOOGLE_SERVICES).show();
        } else {
            startLoadData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The load may finish while this screen is not resumed. If the tracked request is no
        // longer pending, move on without waiting for the callback.
        if (requestId != -1 && !getServiceHelper().isPending(requestId)) {
            MainActivity.start(this);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK with any other request code is ignored. RESULT_CANCELED closes the screen
        // whatever the request code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Если пользователь соглашается установить сервисы, запускаем загрузку данных
                case REQUEST_CODE_INSTALL_GOOGLE_SERVICES:
                    startLoadData();
                    break;

                default:
                    break;
            }

            // Если пользователь не хочет устанавливать сервисы, закрываем экран
        } else if (resultCode == Activity.RESULT_CANCELED) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Освобождение ресурсов
        DBHelper.release();

        super.onDestroy();
    }

    @OnClick(R.id.btn_restart)
    public void startLoadData() {
        btnRestart.setVisibility(View.GONE);
        viewProgress.setVisibility(View.VISIBLE);

        // Получение списка городов
        getServiceHelper().fetchCountriesAndCitiesAction();

        // Only this request's id is kept. The country and city fetch is not tracked.
        requestId = getServiceHelper().fetchDataAction(FetchDataActionCommand.LoadType.ALL);
        Prefs.putInt(REQUEST_SERVICE_LOAD_DATA, requestId);
    }

    @Override
    public void onServiceCallback(int requestId, Intent requestIntent, int resultCode, Bundle resultData) {
        super.onServiceCallback(requestId, requestIntent, resultCode, resultData);

        // Only FetchDataActionCommand results are handled. Result code 0 is success and 1 is
        // failure.
        if (getServiceHelper().check(requestIntent, FetchDataActionCommand.class)) {
            switch (resultCode) {
                // Если загрузка успешно завершена, начинаем загрузку фоток, и сразу начинаем работу
                case SFBaseCommand.RESPONSE_SUCCESS:
                    // The photo request's id is not kept, because this screen finishes right away.
                    getServiceHelper().fetchDataAction(FetchDataActionCommand.LoadType.PHOTOS);
                    MainActivity.start(this);
                    finish();
                    break;

                // Ошибка загрузки
                case SFBaseCommand.RESPONSE_FAILURE:
                    // Если в БД есть локации, начинаем работу, даже если не все загрузилось по сети
                    if (Place.hasRecords(mDbHelper)) {
                        getServiceHelper().fetchDataAction(FetchDataActionCommand.LoadType.PHOTOS);
                        MainActivity.start(this);
                        finish();

                        // Если локации просто не загрузились выводим кнопку перезагрузки
                    } else {
                        this.requestId = -1;
                        viewProgress.setVisibility(View.GONE);
                        btnRestart.setVisibility(View.VISIBLE);
                    }

                    break;

                default:
                    break;
            }
        }
    }

    public static void start(Context context) {
        start(context, null);
    }

    public static void start(Context context, City city) {
        Intent intent = new Intent(context, LoadDataActivity.class);
        // -1L stands for no city.
        intent.putExtra(KEY_CITY, (city == null)? -1L : city.getServerId());

        context.startActivity(intent);
    }
}
