/*
 * Binds the album grid fragment's views from a layout source: inject looks up each required view
 * by id, casts it onto the matching target field, and wires the add-photo button to
 * showSelectPictureDialog. reset clears the same four fields, so the fragment keeps no references
 * to views that are gone.
 */
package kz.obrilia.app.fragments;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melnykov.fab.FloatingActionButton;

import kz.obrilia.app.R;

public class AlbumsGridFragment$$ViewInjector<T extends kz.obrilia.app.fragments.AlbumsGridFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, android.R.id.list, "field 'mGridView'");
    target.mGridView = finder.castView(view, android.R.id.list, "field 'mGridView'");
    view = finder.findRequiredView(source, R.id.btn_add_photo, "field 'btnAddPhoto' and method 'showSelectPictureDialog'");
    target.btnAddPhoto = finder.castView(view, R.id.btn_add_photo, "field 'btnAddPhoto'");
    // The debouncing listener drops rapid repeat taps, so one burst of clicks opens the picture
    // dialog once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.showSelectPictureDialog();
        }
      });
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
    view = finder.findRequiredView(source, android.R.id.empty, "field 'emptyView'");
    // emptyView is a plain View field, so it is assigned without a cast.
    target.emptyView = view;
  }

  @Override public void reset(T target) {
    target.mGridView = null;
    target.btnAddPhoto = null;
    target.progressBar = null;
    target.emptyView = null;
  }
}
