/*
 * Lets the user pick categories and returns the picks as the activity result. startForResult sends
 * the current selection as a serializable extra, and onCreate copies it into the fragment's
 * arguments under the same key. The fragment reports each choice through setCategories, which
 * replaces the stored list and sets a RESULT_OK intent that is delivered when the activity
 * finishes.
 */
package kz.obrilia.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.fragments.CategoriesListFragment;
import kz.obrilia.app.fragments.PlacesListFragment;
import kz.obrilia.app.model.Category;

/**
 * An activity presenting a list of Categories to choose from; the chosen
 * categories are returned as the activity result.
 */
public class CategoryListActivity extends GenericActivity
        implements CategoriesListFragment.CategoryChoiceInterface {

    public static final String KEY_CATEGORIES = "key_categories";

    /**
     * An ArrayList, so it can go into the intent as a Serializable extra; the same instance is
     * reused by every setCategories call.
     */
    ArrayList<Category> mCategories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCategories = new ArrayList<>();

        Intent intent = getIntent();
        Fragment fragment = new CategoriesListFragment();
        // Arguments are set only when the launcher sent a selection; otherwise the fragment starts
        // with none.
        if (intent != null && intent.hasExtra(KEY_CATEGORIES)){
            Bundle args = new Bundle();
            args.putSerializable(KEY_CATEGORIES, intent.getSerializableExtra(KEY_CATEGORIES));
            fragment.setArguments(args);
        }

        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.content_frame, fragment).commit();
        setToolbarTitle(getTitle().toString());
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_with_fragment;
    }

    public static void startForResult(Fragment fragment, ArrayList<Category> categories) {
        Intent intent = new Intent(fragment.getActivity(), CategoryListActivity.class);
        intent.putExtra(KEY_CATEGORIES, categories);

        // Starts from the parent fragment when there is one, so the
        // PlacesListFragment.REQUEST_SELECT_CATEGORIES result reaches the parent's
        // onActivityResult instead of the nested fragment.
        Fragment startingFragment = fragment.getParentFragment() == null ? fragment : fragment.getParentFragment();
        startingFragment.startActivityForResult(intent, PlacesListFragment.REQUEST_SELECT_CATEGORIES);
    }

    @Override
    public void setCategories(List<Category> categories) {
        mCategories.clear();
        mCategories.addAll(categories);

        Intent intent = new Intent();
        intent.putExtra(KEY_CATEGORIES, mCategories);
        // Each call overwrites the pending result, so only the last selection made before
        // finishing is returned.
        setResult(Activity.RESULT_OK, intent);
    }
}
