/*
 * Loads every category from the local database into a multiple-choice list, sorted by natural
 * order. It then checks each category from the arguments that the adapter can locate. The Done
 * item walks the list's checked positions, passes the matching categories to the host activity and
 * finishes it. The host must implement CategoryChoiceInterface.
 */
package kz.obrilia.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.adapters.CategoryAdapter;
import kz.obrilia.app.model.Category;

/**
 * All local categories with check marks, the ones in the "key_categories" argument checked.
 * "Done" hands the checked categories to the host and closes it.
 */
public class CategoriesListFragment extends GenericListFragment {

    public static final String KEY_CATEGORIES = "key_categories";
    private static final int MENU_DONE = Menu.FIRST;

    public interface CategoryChoiceInterface {
        void setCategories(List<Category> categories);
    }

    private CategoryChoiceInterface mListener;
    private CategoryAdapter mAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface fails here with a ClassCastException.
        mListener = (CategoryChoiceInterface) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        List<Category> categories = Category.getAll(mDbHelper);
        // Sorting here fixes the positions that both the pre-checks and Done rely on.
        Collections.sort(categories);
        mAdapter = new CategoryAdapter(getActivity(), categories);
        setListAdapter(mAdapter);
        // Multiple choice must be set before setItemChecked below, or the checks are ignored.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        Bundle args = getArguments();
        if (args != null && args.getSerializable(KEY_CATEGORIES) != null) {
            for (Category category : (List<Category>) args.getSerializable(KEY_CATEGORIES)) {
                int position = mAdapter.getCategoryPosition(category);
                // Categories from the arguments that are not in the local list are skipped.
                if (position != -1) {
                    getListView().setItemChecked(position, true);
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
            List<Category> checked = new ArrayList<>();
            SparseBooleanArray positions = getListView().getCheckedItemPositions();
            for (int i = 0; i < mAdapter.getCount(); i++) {
                // Unchecked positions, and positions never touched, read as false.
                if (positions.get(i)) {
                    checked.add(mAdapter.getItem(i));
                }
            }
            // An empty list is passed when nothing is checked.
            mListener.setCategories(checked);
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getToolbarTitle(Context context) {
        // Ignores the given context and uses the host activity's title.
        return getActivity().getTitle().toString();
    }

    @Override
    public boolean isShadowEnabled() {
        return true;
    }
}
