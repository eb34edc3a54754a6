package kz.obrilia.app;

import android.os.Bundle;
import android.content.Intent;

import com.pixplicity.easyprefs.library.Prefs;

import org.json.JSONObject;

import java.net.URLEncoder;

import kz.obrilia.app.model.City;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.utils.DBHelper;

/** Results of the service helper as its listeners get them, and a signed-in account for tests. */
public final class Session implements SFServiceCallbackListener {
    public int requestId = -1;
    public int resultCode = -1;
    public Bundle resultData;

    @Override
    public void onServiceCallback(int requestId, Intent intent, int resultCode, Bundle resultData) {
        if (requestId == this.requestId) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }
    }

    /** Runs a request of the helper and waits for its result code. */
    public static Session await(java.util.function.IntSupplier request) throws Exception {
        SFServiceHelper helper = TotalStepApplication.getInstance().getServiceHelper();
        Session session = new Session();
        helper.addListener(session);
        session.requestId = request.getAsInt();
        Wait.until(() -> session.resultCode != -1);
        helper.removeListener(session);
        return session;
    }

    /** Logs in on the backend and keeps the token and the person as the login screen does. */
    public static Person signIn(String email, String password) throws Exception {
        JSONObject json = new JSONObject(Backend.api("POST", "/login", null,
                "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")));
        TotalStepApplication.getInstance().saveToken(json);
        DBHelper.init(TotalStepApplication.getInstance());
        DBHelper helper = DBHelper.getHelper();
        JSONObject profile = json.getJSONObject("person");
        Person person = Person.fromJsonObjectDetailed(profile);
        person.setCity(City.getByServerId(helper, profile.optLong("city_id")));
        person = Person.createOrUpdate(helper, person);
        Prefs.putLong(Person.KEY_AUTHORIZED_PERSON_ID, person.getId());
        DBHelper.release();
        return person;
    }
}
