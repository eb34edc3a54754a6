/*
 * Shows the details of a place passed as a Parcelable: title, description, category with its icon,
 * address, rating, logo and a tag cloud of its services. Taps on the category, a service tag or
 * the address open a filtered places list or a map through addFragment. A HashMap links each tag
 * to its Service so the tag listener can find which service was tapped. The fragment clears the
 * options menu and asks for a white toolbar with a shadow.
 */
package kz.obrilia.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

import kz.obrilia.app.R;
import kz.obrilia.app.activities.GenericActivity;
import kz.obrilia.app.model.Category;
import kz.obrilia.app.model.Place;
import kz.obrilia.app.model.Service;

import me.kaede.tagview.OnTagClickListener;
import me.kaede.tagview.Tag;
import me.kaede.tagview.TagView;

public class PlaceInfoFragment extends GenericFragment implements View.OnClickListener {

    Place mPlace;
    /**
     * Filled in onCreateView with one entry per service tag and read by the tag click listener.
     */
    HashMap<Tag, Service> tagServiceHashMap = new HashMap<>();

    /**
     * Stores the place under KEY_PLACE; the Bundle overload lets a caller pass arguments it has
     * already built.
     */
    public static PlaceInfoFragment newInstance(Place place) {
        Bundle args = new Bundle();
        args.putParcelable(PlaceProfileFragment.KEY_PLACE, place);
        return newInstance(args);
    }

    public static PlaceInfoFragment newInstance(Bundle bundle) {
        PlaceInfoFragment fragment = new PlaceInfoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey(PlaceProfileFragment.KEY_PLACE)) {
            mPlace = args.getParcelable(PlaceProfileFragment.KEY_PLACE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_place_info, container, false);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_place_title);
        TextView tvDescription = (TextView) view.findViewById(R.id.tv_place_description);
        TextView tvCategory = (TextView) view.findViewById(R.id.tv_place_category);
        TextView tvAddress = (TextView) view.findViewById(R.id.tv_place_address);
        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.rating_place);
        ImageView imgLogo = (ImageView) view.findViewById(R.id.img_place_logo);
        TagView tagView = (TagView) view.findViewById(R.id.tag_cloud_services);

        tvCategory.setOnClickListener(this);
        tvAddress.setOnClickListener(this);
        view.findViewById(R.id.btn_assess_place).setOnClickListener(this);

        tvTitle.setText(mPlace.getTitle());
        tvDescription.setText(mPlace.getDescription());
        final Category category = mPlace.getCategory();
        tvCategory.setText(category.getName());
        // getIdentifier turns the category's icon name into a drawable id at runtime and returns 0
        // when no drawable has that name; a left drawable of 0 means no icon is shown.
        int icon = getResources().getIdentifier(category.getIcon(), "drawable", getActivity().getPackageName());
        tvCategory.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        // Example: a city named "A" and a full address "B 1" give "A, B 1".
        tvAddress.setText(String.format("%s, %s", mPlace.getCity().getName(), mPlace.getFullAddress()));
        ratingBar.setRating((float) mPlace.getRating());

        // If no drawable matches the category image name, id is 0 and the placeholder falls back
        // to the launcher icon.
        int id = getActivity().getResources().getIdentifier(mPlace.getCategory().getImage(), "drawable", getActivity().getPackageName());

        Picasso.with(getActivity()).load(mPlace.getIcon()).placeholder(id == 0 ? R.drawable.ic_launcher : id).into(imgLogo);

        for (Service service : mPlace.getServices()) {
            // The service's server id is cast to int for the tag id.
            Tag tag = new Tag((int) service.getServerId(), service.getName());
            // Tags cannot be deleted and use the primary color, with a separate color while
            // pressed.
            tag.isDeletable = false;
            tag.layoutColor = getResources().getColor(R.color.colorPrimary);
            tag.layoutColorPress = getResources().getColor(R.color.circle_blue_button_bg_pressed);
            tagView.add(tag);
            // The tag object itself is the key, so the listener below can get the matching service
            // back.
            tagServiceHashMap.put(tag, service);
        }

        tagView.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onTagClick(Tag tag, int position) {
                // Opens the places list filtered by the tapped tag's service.
                addFragment(PlacesListFragment.newInstance(tagServiceHashMap.get(tag)));
            }
        });

        setHasOptionsMenu(true);
        return view;
    }

    //region menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // clear removes every item already in the menu, including items added by the host, so this
        // screen shows no option items.
        menu.clear();
    }

    //endregion

    @Override
    public String getToolbarTitle(Context context) {
        // Reads the string through the fragment's own getString rather than the context passed in.
        return getString(R.string.more_info);
    }

    @Override
    public boolean isShadowEnabled() {
        return true;
    }

    @Override
    public GenericActivity.ToolbarType getToolbarType() {
        return GenericActivity.ToolbarType.WHITE;
    }

    @Override
    public void onClick(View v) {
        // Category opens a list filtered by category, and address opens a map of this place.
        switch (v.getId()) {
            case R.id.tv_place_category:
                addFragment(PlacesListFragment.newInstance(mPlace.getCategory()));
                break;
            case R.id.tv_place_address:
                addFragment(MapGoogleFragment.newInstance(mPlace));
                break;
            case R.id.btn_assess_place:
                showToast("to do...");
                break;
        }
    }
}
