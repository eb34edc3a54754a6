/*
 * Hosts a ServicesListFragment in which the user chooses services, and returns the choice as the
 * activity result. startForResult launches it from a fragment, passes the currently chosen
 * services under KEY_SERVICES, and uses PlacesListFragment's request code. onCreate hands that
 * list on to the fragment as arguments. Each setServices call from the fragment replaces the
 * result with its list, so the last one set is what the caller receives when the activity
 * finishes.
 */
package kz.obrilia.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.fragments.PlacesListFragment;
import kz.obrilia.app.fragments.ServicesListFragment;
import kz.obrilia.app.model.Service;

public class ServiceListActivity extends GenericActivity implements ServicesListFragment.ServiceChoiceInterface {

    public static final String KEY_SERVICES = "key_services";

    ArrayList<Service> mServices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mServices = new ArrayList<Service>();

        Intent intent = getIntent();
        Fragment fragment = new ServicesListFragment();
        // Without the extra, the fragment gets no arguments at all.
        if (intent != null && intent.hasExtra(KEY_SERVICES)) {
            Bundle args = new Bundle();
            args.putSerializable(KEY_SERVICES, intent.getSerializableExtra(KEY_SERVICES));
            fragment.setArguments(args);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
        setToolbarTitle(getTitle().toString());
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_with_fragment;
    }

    public static void startForResult(Fragment fragment, ArrayList<Service> services) {
        Intent intent = new Intent(fragment.getActivity(), ServiceListActivity.class);
        intent.putExtra(KEY_SERVICES, services);
        // A nested fragment's parent starts the activity, so the result is delivered to that
        // parent fragment.
        Fragment startingFragment = fragment.getParentFragment() == null ? fragment : fragment.getParentFragment();
        startingFragment.startActivityForResult(intent, PlacesListFragment.REQUEST_SELECT_SERVICES);
    }

    @Override
    public void setServices(List<Service> services) {
        // The list is copied into mServices, an ArrayList, because putExtra needs a Serializable
        // and the given List need not be one.
        mServices.clear();
        mServices.addAll(services);
        Intent data = new Intent();
        data.putExtra(KEY_SERVICES, mServices);
        setResult(RESULT_OK, data);
    }
}
