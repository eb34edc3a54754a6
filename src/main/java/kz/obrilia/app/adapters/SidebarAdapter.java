/*
 * Rows are recycled through a holder that keeps the two views. Each position shows
 * titles[position] and the icon resource at the same index.
 */
package kz.obrilia.app.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import kz.obrilia.app.R;

/**
 * Drawer rows: the title at each index with the icon at the same index of the typed array, shown
 * in the row layout's tv_title and img_icon.
 */
public class SidebarAdapter extends BaseAdapter {

    private final Context context;
    private final int layoutResId;
    private final String[] titles;
    /**
     * Must have at least as many entries as titles, since getView reads it by the same position.
     */
    private final TypedArray icons;

    public SidebarAdapter(Context context, int layoutResId, String[] titles, TypedArray icons) {
        this.context = context;
        this.layoutResId = layoutResId;
        this.titles = titles;
        this.icons = icons;
    }

    /**
     * Replaces the title shown at the index; notifyDataSetChanged shows it.
     */
    public void setItem(String title, int index) {
        // Writes into the array passed to the constructor, which this adapter keeps rather than
        // copying, so the caller's array changes too.
        titles[index] = title;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public String getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since rows are fixed by array index.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
            holder = new ViewHolder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
            // The holder is stored as the tag, so a recycled row skips findViewById.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvTitle.setText(titles[position]);
        // An index with no resource gives 0, which leaves the icon empty.
        holder.imgIcon.setImageResource(icons.getResourceId(position, 0));
        return convertView;
    }

    static class ViewHolder {
        TextView tvTitle;
        ImageView imgIcon;
    }
}
