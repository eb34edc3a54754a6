/*
 * Lists check-ins with one row per CheckIn. Each row shows the place's icon, title, category, the
 * check-in time, and an "address, city, country" line. Rows are recycled, with their views cached
 * in a CheckInHolder. The adapter reads from its own copy of the list; setData swaps in a new copy
 * and refreshes, while the list given to the superclass is left as it was.
 */
package kz.obrilia.app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.model.CheckIn;
import kz.obrilia.app.model.City;
import kz.obrilia.app.model.Place;

public class CheckInAdapter extends ArrayAdapter<CheckIn> {

    public ArrayList<CheckIn> data = null;
    private Context mContext;
    /**
     * Kept to look up each row's category drawable by name.
     */
    private Resources mResources;

    public CheckInAdapter(Context context, List<CheckIn> data) {
        super(context, 0, data);
        this.mContext = context;
        this.data = new ArrayList<>(data);
        mResources = mContext.getResources();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public CheckIn getItem(int position) {
        return data.get(position);
    }

    /**
     * A fresh copy replaces data, so later changes to the passed list do not show.
     */
    public void setData(List<CheckIn> data) {
        this.data = new ArrayList<>();
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckIn checkIn = data.get(position);
        CheckInHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.check_in_list_item, parent, false);
            holder = new CheckInHolder();
            holder.imgPlaceLogo = (ImageView) convertView.findViewById(R.id.img_place_logo);
            holder.tvPlaceTitle = (TextView) convertView.findViewById(R.id.tv_place_title);
            holder.tvCheckInDate = (TextView) convertView.findViewById(R.id.tv_check_in_date);
            holder.tvCategory = (TextView) convertView.findViewById(R.id.tv_place_category);
            holder.tvAddress = (TextView) convertView.findViewById(R.id.tv_place_address);
            convertView.setTag(holder);
        } else {
            holder = (CheckInHolder) convertView.getTag();
        }

        Place place = checkIn.getPlace();
        // The category's image string is used as a drawable resource name. getIdentifier returns 0
        // when this package has no such drawable.
        int placeHolderId = mResources.getIdentifier(place.getCategory().getImage(), "drawable", mContext.getPackageName());
        RequestCreator rc = Picasso.with(mContext).load(checkIn.getPlace().getIcon());
        // Falls back to the launcher icon, so Picasso always has a placeholder to show while the
        // place icon loads.
        if (placeHolderId == 0) {
            placeHolderId = R.drawable.ic_launcher;
        }
        rc.placeholder(placeHolderId).into(holder.imgPlaceLogo);

        holder.tvPlaceTitle.setText(place.getTitle());
        holder.tvCheckInDate.setText(checkIn.getCheckInDateTimeString(mContext));
        holder.tvCategory.setText(place.getCategory().getName());
        City city = place.getCity();
        // Example: address "Main 1", city "X" and country "Y" give "Main 1, X, Y".
        holder.tvAddress.setText(String.format("%s, %s, %s", place.getFullAddress(), city.getName(), city.getCountry().getName()));
        return convertView;
    }

    class CheckInHolder {
        ImageView imgPlaceLogo;
        TextView tvPlaceTitle;
        TextView tvCheckInDate;
        TextView tvCategory;
        TextView tvAddress;
    }
}
