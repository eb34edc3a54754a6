/*
 * Shows a person's friend lists as swipeable tabs: a pager adapter turns each position into a
 * person-list fragment of one type, tagged with the person's server id, and a sliding tab strip
 * follows the pager. The logged-in user gets a third friend-requests tab whose title carries the
 * pending count. notifyDataSetChanged and updateChildren refresh the pages and tabs against the
 * stored logged-in person, and activity results are passed on to every child page.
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

import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.activities.GenericActivity;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.view.SlidingTabLayout;

public class FriendsFragment extends GenericFragment {

    SamplePagerAdapter mAdapter;
    Person mPerson;

    private SlidingTabLayout mSlidingTabLayout;
    private ViewPager mViewPager;

    public static Fragment newInstance(long personServerId) {
        Bundle args = new Bundle();
        args.putLong(Person.KEY_SERVER_ID, personServerId);
        Fragment fragment = new FriendsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        List<Fragment> fragments = getChildFragmentManager().getFragments();

        for (Fragment fragment : fragments) {
            // Each child page sees the result first; the base class handles it afterwards.
            fragment.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // The adapter needs a person, since getCount reads it, so the argument must be present.
        if (bundle != null && bundle.containsKey(Person.KEY_SERVER_ID)) {
            long personServerId = bundle.getLong(Person.KEY_SERVER_ID);
            mPerson = Person.getByServerId(mDbHelper, personServerId);
        }

        View view = inflater.inflate(R.layout.fragment_friends, container, false);
        mAdapter = new SamplePagerAdapter(getChildFragmentManager(), mPerson);
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // A limit of 2 keeps every page alive: from page 0, pages 1 and 2 stay loaded, so no tab
        // is rebuilt on a swipe.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mAdapter);

        // Set a TabColorizer to customize the indicator and divider colors.
        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        // Every tab uses the same orange indicator and no visible divider.
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.orange_tab_indicator);
            }

            @Override
            public int getDividerColor(int position) {
                return Color.TRANSPARENT;
            }

        });

        mSlidingTabLayout.setViewPager(mViewPager);

        setToolbarTitle(getString(R.string.friends));
        ((GenericActivity) getActivity()).setShadowVisible(false);
        return view;
    }

    public void notifyDataSetChanged() {
        // Switches the adapter to the stored logged-in person, so the tab count and the request
        // count in the title follow that record.
        mAdapter.setPerson(Person.getLoggedInPerson(mDbHelper));
        mAdapter.notifyDataSetChanged();
        // Rebinding rebuilds the tab strip, so new titles or a third tab appear.
        mSlidingTabLayout.setViewPager(mViewPager);
    }

    public void updateChildren() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        // The cast relies on the child manager holding only pager pages, each a
        // PersonsListFragment from getItem; each reloads before the tabs refresh.
        for (Fragment fragment : fragments) {
            ((PersonsListFragment)fragment).repeatLoad(true);
        }
        notifyDataSetChanged();
    }

    @Override
    public String getToolbarTitle(Context context) {
        return context.getString(R.string.friends);
    }

    @Override
    public boolean isShadowEnabled() {
        return false;
    }

    class SamplePagerAdapter extends FragmentPagerAdapter {

        /**
         * Two tabs for other people, three for the logged-in user.
         */
        private static final int FRAGMENTS_COUNT = 2;
        private static final int FRAGMENTS_COUNT_FOR_AUTHORIZED_USER = FRAGMENTS_COUNT + 1;

        private Person mPerson;

        public SamplePagerAdapter(FragmentManager fm, Person person) {
            super(fm);
            mPerson = person;
        }

        @Override
        public int getCount() {
            // Positions therefore run 0 to 1, or 0 to 2 when authorized, matching the cases in
            // getItem and getPageTitle.
            return mPerson.isAuthorized() ? FRAGMENTS_COUNT_FOR_AUTHORIZED_USER : FRAGMENTS_COUNT;
        }

        public void setPerson(Person person) {
            mPerson = person;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            Bundle bundle = new Bundle();
            switch (position) {
                case 0:
                    fragment = new PersonsListFragment();
                    bundle.putSerializable(PersonsListFragment.KEY_TYPE, PersonsListFragment.Type.FRIENDS);
                    break;
                case 1:
                    fragment = new PersonsListFragment();
                    bundle.putSerializable(PersonsListFragment.KEY_TYPE, PersonsListFragment.Type.SUBSCRIBERS);
                    break;
                case 2:
                    fragment = new PersonsListFragment();
                    bundle.putSerializable(PersonsListFragment.KEY_TYPE, PersonsListFragment.Type.FRIEND_REQUESTS);
                    break;
            }

            // Pages get the owner's server id only when a person is set.
            if (mPerson != null) {
                bundle.putLong(Person.KEY_SERVER_ID, mPerson.getServerId());
            }
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    title = getString(R.string.all).toUpperCase();
                    break;
                case 1:
                    title = getString(R.string.subscribers).toUpperCase();
                    break;
                case 2:
                    // Example: 3 pending requests give the upper-cased requests label followed by
                    // " +3"; with 0 the label stands alone.
                    long countRequests = mPerson.getCountFriendRequests();
                    title = countRequests == 0 ? getString(R.string.friend_requests).toUpperCase()
                            : String.format("%s +%s", getString(R.string.friend_requests).toUpperCase(), countRequests);
                    break;
            }

            return title;
        }
    }
}
