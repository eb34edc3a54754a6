/*
 * Recycles the given view or inflates photo_grid_item, whose root must be an ImageView. Picasso
 * then loads the item's thumbnail into it.
 */
package kz.obrilia.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.model.Photo;

/**
 * Grid of an album's photos, each cell showing the photo's thumbnail.
 */
public class PhotoAdapter extends ArrayAdapter<Photo> {

    private Context context;

    public PhotoAdapter(Context context, List<Photo> data) {
        // Resource 0 goes unused because getView inflates its own layout.
        super(context, 0, data);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imgPhoto = (ImageView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.photo_grid_item, parent, false));
        // fit() scales to the cell's measured size, and centerCrop fills the cell and crops the
        // overflow.
        Picasso.with(context).load(getItem(position).getThumbUrl()).fit().centerCrop().into(imgPhoto);
        return imgPhoto;
    }
}
