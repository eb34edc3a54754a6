/*
 * Builds a ViewPager with two pages, people search at position 0 and places at position 1, held in
 * the child fragment manager. A SlidingTabLayout is bound to it with an orange indicator and no
 * dividers. Activity results that reach this fragment are forwarded to every places page among its
 * children.
 */
package kz.obrilia.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kz.obrilia.app.R;
import kz.obrilia.app.view.SlidingTabLayout;

/**
 * Search opened from the drawer's field: people search and places search on two tabs.
 */
public class SearchGlobalFragment extends GenericFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_global, container, false);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The child fragment manager keeps the pages inside this fragment, which is what lets
        // onActivityResult find them.
        viewPager.setAdapter(new SearchPagerAdapter(getChildFragmentManager()));

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                // Both tabs use the same indicator color.
                return getResources().getColor(R.color.orange_tab_indicator);
            }

            @Override
            public int getDividerColor(int position) {
                return Color.TRANSPARENT;
            }
        });
        slidingTabLayout.setViewPager(viewPager);
        return view;
    }

    /**
     * The places page starts its pickers through this fragment, so their results are passed on to
     * it. The people page starts its own and gets them directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other children, such as the people page, are skipped.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof PlacesListFragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public String getToolbarTitle(Context context) {
        return context.getString(R.string.search);
    }

    @Override
    public boolean isShadowEnabled() {
        return false;
    }

    class SearchPagerAdapter extends FragmentPagerAdapter {

        SearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the manager has no page for the position
            // yet. After that it reuses the existing fragment, so each page keeps its state.
            return position == 0 ? new SearchPeopleFragment() : new PlacesListFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the default locale.
            return getString(position == 0 ? R.string.search_tab_people : R.string.places).toUpperCase();
        }
    }
}
