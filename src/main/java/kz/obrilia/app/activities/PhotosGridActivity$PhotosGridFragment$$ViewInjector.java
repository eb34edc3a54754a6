/*
 * Binds a PhotosGridFragment's grid, add button, progress bar and empty view from its layout, and
 * wires the add button's click to showSelectPictureDialog; reset clears those fields again. Each
 * lookup uses the required variant, so a layout lacking any of the four ids fails at bind time
 * instead of leaving a null field.
 */
package kz.obrilia.app.activities;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melnykov.fab.FloatingActionButton;

import kz.obrilia.app.R;

public class PhotosGridActivity$PhotosGridFragment$$ViewInjector<T extends PhotosGridActivity.PhotosGridFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, android.R.id.list, "field 'mGridView'");
    target.mGridView = finder.castView(view, android.R.id.list, "field 'mGridView'");
    view = finder.findRequiredView(source, R.id.btn_add_photo, "field 'btnAddPhoto' and method 'showSelectPictureDialog'");
    target.btnAddPhoto = finder.castView(view, R.id.btn_add_photo, "field 'btnAddPhoto'");
    // The debouncing listener drops a click that arrives while another is being handled, so one
    // tap opens only one picture dialog.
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
    // Assigned without a cast, since the field is a plain View.
    target.emptyView = view;
  }

  @Override public void reset(T target) {
    target.mGridView = null;
    target.btnAddPhoto = null;
    target.progressBar = null;
    target.emptyView = null;
  }
}
