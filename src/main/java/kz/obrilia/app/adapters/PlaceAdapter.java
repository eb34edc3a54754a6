/*
 * Lists places with logo, category, address and people count, and filters them by title. The full
 * set lives in originalList and the visible set in data; getCount, getItem and getView read data
 * only. Unlike the other list adapters, it also keeps the inherited ArrayAdapter list in step at
 * two points. addData appends to both that list and data, and PlaceFilter's publishResults
 * rebuilds the inherited list from the filtered data.
 */
package kz.obrilia.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.model.Place;

public class PlaceAdapter extends ArrayAdapter<Place> {
	public List<Place> data = null;
	private Context context;
	protected Filter mFilter;
	private List<Place> originalList;

	/**
	 * Starts empty; rows come later through setData or addData.
	 */
	public PlaceAdapter(Context context) {
		super(context, 0, new ArrayList<Place>());
		this.context = context;

		this.data = new ArrayList<Place>();

		this.originalList = new ArrayList<Place>();
	}

	public PlaceAdapter(Context context, List<Place> objects) {
		super(context, 0, objects);
		this.context = context;

		this.data = new ArrayList<Place>();
		this.data.addAll(objects);

		originalList = new ArrayList<Place>();
		this.originalList.addAll(objects);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Place getItem(int position) {
		return data.get(position);
	}
	
	public void addData(List<Place> places) {
		// originalList is not extended here, so PlaceFilter searches only what a constructor or
		// setData supplied; no refresh is triggered beyond what the inherited addAll does.
		super.addAll(places);
		this.data.addAll(places);
	}
	
	/**
	 * Replaces data and originalList and refreshes, but leaves the inherited ArrayAdapter list as
	 * it was.
	 */
	public void setData(List<Place> places) {
		this.data = new ArrayList<Place>();
		this.data.addAll(places);

		originalList = new ArrayList<Place>();
		this.originalList.addAll(places);

		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Place place = data.get(position);

		PlaceHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.place_list_item, parent, false);

			holder = new PlaceHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_place_title);
			holder.tvCategory = (TextView) convertView.findViewById(R.id.tv_place_category);
			holder.tvAddress = (TextView) convertView.findViewById(R.id.tv_place_address);
			
			holder.tvPeopleCount = (TextView) convertView.findViewById(R.id.tv_place_people_count);

			holder.imgLogo = (ImageView) convertView.findViewById(R.id.img_place_logo);
			convertView.setTag(holder);
		} else {
			holder = (PlaceHolder) convertView.getTag();
		}

		holder.tvTitle.setText(place.getTitle());
		holder.tvCategory.setText(place.getCategory().toString());
		holder.tvAddress.setText(place.getFullAddress());
		holder.tvPeopleCount.setText(String.valueOf(place.getPeopleCount()));
		
		// The category names a drawable resource; getIdentifier returns 0 when no drawable of that
		// name exists in this package.
		int categoryDrawableId = context.getResources().getIdentifier(place.getCategory().getImage(), "drawable", context.getPackageName());
		
		RequestCreator loader = Picasso.with(context)
				.load(place.getIcon());
		
		// Example: a category whose image name has no drawable gives 0, so no_avatar shows while
		// the place icon loads.
		loader.placeholder(categoryDrawableId != 0 ? categoryDrawableId : R.drawable.no_avatar)
					.into(holder.imgLogo);

		return convertView;
	}

	class PlaceHolder {
		TextView tvTitle;
		TextView tvCategory;
		TextView tvAddress;
		ImageView imgLogo;
		TextView tvPeopleCount;
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new PlaceFilter();
		}
		return mFilter;
	}


	private class PlaceFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			// Unlike the person filter, the query is not trimmed, so a trailing space has to
			// appear in the title to match.
			String prefixString = prefix.toString().toLowerCase();
			FilterResults results = new FilterResults();

			if (prefixString.length() > 0) {
				ArrayList<Place> filterList = new ArrayList<Place>();

				int count = originalList.size();
				for (int i = 0; i < count; i++) {
					Place item = originalList.get(i);

					if (item.getTitle().toLowerCase().contains(prefixString)) {
						filterList.add(item);
					}
				}

				results.count = filterList.size();
				results.values = filterList;

			} else {
				synchronized (this) {
					// An empty query returns the originalList object itself, so data and
					// originalList become one list after publishing.
					results.values = originalList;
					results.count = originalList.size();
				}
			}

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// clear and add are the inherited ArrayAdapter methods, not overridden here, so they
			// rebuild only the inherited list from data and leave data itself intact.
			data = (ArrayList<Place>) results.values;
			notifyDataSetChanged();
			clear();
			for(int i = 0, l = data.size(); i < l; i++)
				add(data.get(i));
			notifyDataSetInvalidated();
		}
	}
}
