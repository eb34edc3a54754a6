/*
 * Shows categories as rows of Android's built-in multiple-choice list item, each with the category
 * name. It reads from a private copy of the given list. getCategoryPosition maps a category to its
 * row by server id.
 */
package kz.obrilia.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

import kz.obrilia.app.model.Category;

public class CategoryAdapter extends ArrayAdapter<Category> {

    public List<Category> data = null;
    private Context context;

    public CategoryAdapter(Context context, List<Category> data) {
        super(context, 0, data);
        this.context = context;
        this.data = new ArrayList<>();
        this.data.addAll(data);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Category getItem(int position) {
        return data.get(position);
    }

    /**
     * Compares server ids, not object identity, so a separately loaded category still matches.
     * Returns the first match, or -1 when none matches.
     */
    public int getCategoryPosition(Category category) {
        int i = 0;
        for (Category c : data) {
            if (c.getServerId() == category.getServerId()) {
                return i;
            }
            i++;
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Category category = data.get(position);

        // A new row is inflated on every call. The check mark is set by the ListView's choice mode
        // on the CheckedTextView, not here.
        convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        CheckedTextView tv = (CheckedTextView) convertView;
        tv.setText(category.getName());

        return convertView;
    }
}
