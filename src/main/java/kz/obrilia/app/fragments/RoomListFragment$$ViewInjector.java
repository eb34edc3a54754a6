/*
 * Binds the views of a RoomListFragment layout to that fragment's fields through ButterKnife's
 * Injector contract. inject finds each required view by id in the source, casts it to the field's
 * type and stores it, and wires the write-message button to open person search. reset sets the
 * same four fields back to null so the fragment keeps no views once its view is gone.
 */
package kz.obrilia.app.fragments;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melnykov.fab.FloatingActionButton;

import kz.obrilia.app.R;

public class RoomListFragment$$ViewInjector<T extends RoomListFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_write_message, "field 'btnWriteMessage' and method 'openSearchPersonForChatActivity'");
    target.btnWriteMessage = finder.castView(view, R.id.btn_write_message, "field 'btnWriteMessage'");
    // DebouncingOnClickListener debounces repeated clicks, so a fast double tap should not open
    // the search screen twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.openSearchPersonForChatActivity();
        }
      });
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
    view = finder.findRequiredView(source, android.R.id.empty, "field 'emptyView'");
    // The empty view is stored as a plain View, so no cast is done here.
    target.emptyView = view;
    view = finder.findRequiredView(source, android.R.id.list, "field 'mListView'");
    target.mListView = finder.castView(view, android.R.id.list, "field 'mListView'");
  }

  @Override public void reset(T target) {
    target.btnWriteMessage = null;
    target.progressBar = null;
    target.emptyView = null;
    target.mListView = null;
  }
}
