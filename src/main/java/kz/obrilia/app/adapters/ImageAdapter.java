/*
 * Pages through photos in a ViewPager, with one zoomable PhotoView per page loaded by Glide.
 * Tapping a photo toggles the toolbar's visibility. The adapter keeps the list it is given, not a
 * copy, so replacing or removing an entry also changes the caller's list. Each page is tagged with
 * its Photo so getItemPosition can tell the pager which pages still match an entry and where they
 * moved.
 */
package kz.obrilia.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.model.Photo;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageAdapter extends PagerAdapter implements PhotoViewAttacher.OnPhotoTapListener {

    /**
     * The constructor replaces this initial empty list with its argument.
     */
    List<Photo> data = new ArrayList<Photo>();
    LayoutInflater inflater;
    Context context;
    Person mPerson;
    Toolbar mToolbar;

    public ImageAdapter(LayoutInflater inflater, Context context, Person person, List<Photo> photos, Toolbar toolbar) {
        this.context = context;
        this.inflater = inflater;
        this.data = photos;
        this.mPerson = person;
        this.mToolbar = toolbar;
    }

    public Photo getItem(int position) {
        return data.get(position);
    }

    public List<Photo> getItems() {
        return data;
    }

    /**
     * Replaces the photo at index rather than inserting, so the index must already exist. The
     * replaced page's tag then matches no entry, and the pager rebuilds that page.
     */
    public void insertItem(Photo photo, int index) {
        data.set(index, photo);
        notifyDataSetChanged();
    }

    /**
     * Changes only the list. The pager sees the change at its next notifyDataSetChanged, when
     * getItemPosition returns POSITION_NONE for the removed photo's page.
     */
    public void removeItem(int index) {
        data.remove(index);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PhotoView view = new PhotoView(context);
        view.setOnPhotoTapListener(this);
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Glide.with(context).load(data.get(position).getUrl()).into(view);
        // The page keeps its photo (under the pager's id), so getItemPosition can find where it went.
        view.setTag(R.id.view_pager, data.get(position));
        return view;
    }

    /**
     * A page whose photo was replaced or removed is rebuilt; the others move with their photo.
     */
    @Override
    public int getItemPosition(Object object) {
        // indexOf looks for the tagged photo in data. Example: after removing index 0 from [a, b],
        // b's page reports 0.
        int index = data.indexOf(((View) object).getTag(R.id.view_pager));
        return index < 0 ? POSITION_NONE : index;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Positions shift when a photo is removed, so the page's own view is removed.
        container.removeView((View) object);
        notifyDataSetChanged();
    }

    @Override
    public void onPhotoTap(View view, float x, float y) {
        // The adapter may be built without a toolbar, in which case taps do nothing.
        if (mToolbar != null) {
            if (mToolbar.isShown()) {
                mToolbar.setVisibility(View.GONE);
            } else {
                mToolbar.setVisibility(View.VISIBLE);
            }
        }
    }

    void setTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }
}
