/*
 * The host activity is taken as the ServiceChoiceInterface when attached. Once the activity
 * exists, every service is read through the inherited database helper, sorted and shown in a
 * multiple-choice list whose rows are pre-checked from the argument list. The Done action then
 * walks the adapter's positions, so the host receives the checked services in the same sorted
 * order before the activity finishes.
 */
package kz.obrilia.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.model.Service;

/**
 * All local services with check marks, the ones in the "key_services" argument (matched by server
 * id) checked. "Done" hands the checked services to the host and closes it.
 */
public class ServicesListFragment extends GenericListFragment {

    public static final String KEY_SERVICES = "key_services";
    private static final int MENU_DONE = Menu.FIRST;

    public interface ServiceChoiceInterface {
        void setServices(List<Service> services);
    }

    private ServiceChoiceInterface mListener;
    private ArrayAdapter<Service> mAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement ServiceChoiceInterface fails here with a
        // ClassCastException, before any list is shown.
        mListener = (ServiceChoiceInterface) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        List<Service> services = Service.getAll(mDbHelper);
        // Sorting before binding fixes each row's position, which both the pre-check loop and Done
        // rely on.
        Collections.sort(services);
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, services);
        setListAdapter(mAdapter);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        Bundle args = getArguments();
        // With no arguments, or no list under the key, every row starts unchecked.
        if (args != null && args.getSerializable(KEY_SERVICES) != null) {
            for (Service selected : (List<Service>) args.getSerializable(KEY_SERVICES)) {
                for (int i = 0; i < services.size(); i++) {
                    // An argument service whose server id matches no local one checks nothing, and
                    // a repeated one just checks the same row again.
                    if (services.get(i).getServerId() == selected.getServerId()) {
                        getListView().setItemChecked(i, true);
                    }
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(Menu.NONE, MENU_DONE, Menu.NONE, R.string.choice_done)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_DONE) {
            List<Service> checked = new ArrayList<>();
            SparseBooleanArray positions = getListView().getCheckedItemPositions();
            for (int i = 0; i < mAdapter.getCount(); i++) {
                // Rows never touched are absent from the array and read as false.
                if (positions.get(i)) {
                    checked.add(mAdapter.getItem(i));
                }
            }
            // The host gets the list before finish, so it can use it while still alive; an empty
            // list is passed when nothing is checked.
            mListener.setServices(checked);
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getToolbarTitle(Context context) {
        return getActivity().getTitle().toString();
    }

    @Override
    public boolean isShadowEnabled() {
        return true;
    }
}
