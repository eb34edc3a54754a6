/*
 * Shows people in a sticky-header list split into search-results and global-search groups, with
 * filtering by name. Two lists are kept: originalList holds the full set from the constructor or
 * setData, and data holds the rows currently visible. getCount, getItem, getView and both header
 * methods read data only. FriendsFilter always searches originalList and its publishResults swaps
 * data, so filtering narrows what is shown without losing the full set. Only clear or setData
 * replace that full set.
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

import java.util.ArrayList;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.model.Person;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class PersonAdapter extends ArrayAdapter<Person> implements StickyListHeadersAdapter {

    protected Filter mFilter;
    private LayoutInflater inflater;

    public ArrayList<Person> data = null;
    /**
     * Unfiltered source that FriendsFilter searches; filtering never narrows it.
     */
    private ArrayList<Person> originalList;

    private Context context;

    public PersonAdapter(Context context, List<Person> objects) {
        super(context, 0, objects);
        this.context = context;

        this.data = new ArrayList<Person>();
        this.data.addAll(objects);

        this.originalList = new ArrayList<Person>();
        this.originalList.addAll(objects);

        inflater = LayoutInflater.from( context );
    }

    @Override
    public void clear() {
        // Clears the inherited list and both local lists, leaving getCount at zero.
        super.clear();
        this.data.clear();
        this.originalList.clear();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Person getItem(int position) {
        return data.get(position);
    }

    public void setData(List<Person> items) {
        // New lists are built instead of clearing in place, because after an empty query
        // publishResults leaves data as the very originalList object.
        this.data = new ArrayList<Person>();
        this.data.addAll(items);

        this.originalList = new ArrayList<Person>();
        this.originalList.addAll(items);

        // Any query typed earlier is not reapplied; the full new list shows until the filter runs
        // again.
        this.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Person person = data.get(position);

        PersonHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.person_list_item, parent, false);

            holder = new PersonHolder();
            holder.tvPersonTitle = (TextView) convertView.findViewById(R.id.tv_friend_name);
            holder.imgPersonPicture = (ImageView) convertView.findViewById(R.id.img_friend_avatar);
            convertView.setTag(holder);
        } else {
            holder = (PersonHolder) convertView.getTag();
        }

        holder.tvPersonTitle.setText(person.getFullName());
        // Picasso loads in the background and shows no_avatar until the image arrives; loading
        // into the same ImageView replaces a pending request left by the row's earlier person.
        Picasso.with(context)
                .load(person.getAvatarUrl())
                .placeholder(R.drawable.no_avatar)
                    .into(holder.imgPersonPicture);

        return convertView;
    }

    class PersonHolder {
        TextView tvPersonTitle;
        ImageView imgPersonPicture;
    }

    class HeaderViewHolder {
        TextView text;
    }

    @Override
    public long getHeaderId(int position) {
        Person person = data.get(position);
        // People with id 0 form header group 0, shown as global search, and all others group 1,
        // shown as search results; rows of one group must be adjacent for each header to appear
        // once.
        return person.getId() != 0 ? 1 : 0;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup viewGroup) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.person_header, viewGroup, false);
            holder.text = (TextView) convertView.findViewById(R.id.tv_search_type);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        String searchType = context.getString(R.string.search_results);
        // Uses the same id test as getHeaderId, so the header text always agrees with the
        // grouping.
        if (data.get(position).getId() == 0) {
            searchType = context.getString(R.string.global_search);
        }

        holder.text.setText(searchType);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new FriendsFilter();
        }
        return mFilter;
    }


    private class FriendsFilter extends Filter {
        /**
         * performFiltering runs on the Filter's worker thread and reads originalList there, while
         * publishResults runs on the UI thread and swaps data.
         */
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            // Example: the query " ann " becomes "ann" and matches a full name "Joanna Smith",
            // since contains finds the text anywhere in the name, not only at the start.
            String prefixString = prefix.toString().trim().toLowerCase();
            FilterResults results = new FilterResults();

            if (prefixString.length() > 0) {
                ArrayList<Person> filterList = new ArrayList<Person>();

                int count = originalList.size();
                for (int i = 0; i < count; i++) {
                    Person item = originalList.get(i);

                    if (item.getFullName().toLowerCase().contains(prefixString)) {
                        filterList.add(item);
                    }
                }

                results.count = filterList.size();
                results.values = filterList;

            } else {
                synchronized (this) {
                    // An empty query returns the originalList object itself, not a copy, so data
                    // and originalList become one list after publishing.
                    results.values = originalList;
                    results.count = originalList.size();
                }
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results.count == 0) {
                // data may be the same list as originalList, so replace it instead of clearing
                data = new ArrayList<Person>();
            } else {
                // For a non-empty query this is the list built fresh in performFiltering, so it
                // never aliases originalList.
                data = (ArrayList<Person>) results.values;
            }
            notifyDataSetChanged();
        }
    }
}
