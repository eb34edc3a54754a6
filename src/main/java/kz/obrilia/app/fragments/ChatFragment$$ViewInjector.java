/*
 * Binds the chat screen's views from a root view into a ChatFragment's fields and wires the send
 * button to the fragment's send action. Each id is looked up as required, so a layout missing any
 * of them fails during binding instead of later at use. reset clears the same six fields.
 */
package kz.obrilia.app.fragments;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import github.ankushsachdeva.emojicon.EmojiconEditText;

import kz.obrilia.app.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ChatFragment$$ViewInjector<T extends ChatFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_send_message, "field 'btnSendMessage' and method 'sendMessage'");
    target.btnSendMessage = finder.castView(view, R.id.btn_send_message, "field 'btnSendMessage'");
    // The debouncing listener collapses taps that arrive in quick succession, so one burst of taps
    // calls sendMessage once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.sendMessage();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_smiles, "field 'btnSmiles'");
    target.btnSmiles = finder.castView(view, R.id.btn_smiles, "field 'btnSmiles'");
    view = finder.findRequiredView(source, R.id.et_message, "field 'etMessage'");
    target.etMessage = finder.castView(view, R.id.et_message, "field 'etMessage'");
    view = finder.findRequiredView(source, R.id.listview, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.listview, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
    // No cast is made here because tvConnection is declared as a plain View, so the found view is
    // assigned as is.
    view = finder.findRequiredView(source, R.id.view_connection, "field 'tvConnection'");
    target.tvConnection = view;
  }

  /**
   * Nulls every field that inject set so the fragment drops its view references. The click
   * listener stays on the button view itself.
   */
  @Override public void reset(T target) {
    target.btnSendMessage = null;
    target.btnSmiles = null;
    target.etMessage = null;
    target.mListView = null;
    target.progressBar = null;
    target.tvConnection = null;
  }
}
