/*
 * Supplies grid cells for a list of albums. A null entry stands for a "create album" cell, and any
 * other entry for an album cell. The adapter works on its own copy of the list; add, remove,
 * getCount and getItem all use that copy, and add and remove change only the copy without
 * notifying the grid. getView inflates one of two layouts per view type, caches the album cell's
 * views in a ViewHolder, and fills in the title, photo count and cover.
 */
package kz.obrilia.app.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.model.Album;

public class AlbumAdapter extends ArrayAdapter<Album> {

    /**
     * The type values are also indices for view recycling, so they must stay within
     * 0..getViewTypeCount()-1.
     */
    private final int VIEW_TYPE_ROW_CREATE_ALBUM = 0;
    private final int VIEW_TYPE_ROW_ALBUM = 1;

    public ArrayList<Album> data = null;
    private Context context;

    public AlbumAdapter(Context context, List<Album> data) {
        super(context, 0, data);
        this.context = context;
        // Copied so that add and remove do not reach the caller's list; the superclass still holds
        // the list it was given.
        this.data = new ArrayList<>(data);
    }

    @Override
    public void add(Album album) {
        data.add(album);
    }

    @Override
    public void remove(Album album) {
        data.remove(album);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Album getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an album's id changes when an earlier album is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // The create cell gets an empty holder, and nothing reads it because only album cells
            // are bound below.
            switch (type) {
                case VIEW_TYPE_ROW_CREATE_ALBUM:
                    convertView = LayoutInflater.from(context).inflate(R.layout.album_grid_item_new, parent, false);
                    break;
                case VIEW_TYPE_ROW_ALBUM:
                    convertView = LayoutInflater.from(context).inflate(R.layout.album_grid_item, parent, false);
                    holder = new ViewHolder();
                    holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_album_title);
                    holder.tvCountOfPhotos = (TextView) convertView.findViewById(R.id.tv_album_count_of_photos);
                    holder.imgCover = (ImageView) convertView.findViewById(R.id.img_album_cover);
                    break;
            }
            // Recycling only hands back a view of the same type, so the tag read below matches the
            // inflated layout.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (type == VIEW_TYPE_ROW_ALBUM) {
            Album album = data.get(position);
            holder.tvTitle.setText(album.getTitle());
            holder.tvCountOfPhotos.setText(String.valueOf(album.getTotalPhotos()));
            String url = album.getCoverUrl();
            // With a cover, Glide fills the image. Without one, the image view is resized and
            // re-centred, and a fixed-size placeholder is drawn into it. A recycled row gets the
            // layout's size and scale back, and the other library's pending load is cancelled.
            if (!TextUtils.isEmpty(url)) {
                holder.imgCover.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                holder.imgCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Picasso.with(context).cancelRequest(holder.imgCover);
                Glide.with(context).load(album.getCoverUrl()).into(holder.imgCover);
            } else {
                // Album has no cover
                Glide.clear(holder.imgCover);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_VERTICAL;
                holder.imgCover.setLayoutParams(params);
                holder.imgCover.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                Picasso.with(context).load(R.drawable.placeholder_grid_item_album).
                        resizeDimen(R.dimen.album_placeholder_height, R.dimen.album_placeholder_height).
                        into(holder.imgCover);
            }
        }
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: data [null, a, b] gives types 0, 1, 1, so the first cell is the create cell.
        return data.get(position) == null ? VIEW_TYPE_ROW_CREATE_ALBUM : VIEW_TYPE_ROW_ALBUM;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover both type values used by getItemViewType.
        return 2;
    }

    class ViewHolder {
        TextView tvTitle;
        TextView tvCountOfPhotos;
        ImageView imgCover;
    }
}
