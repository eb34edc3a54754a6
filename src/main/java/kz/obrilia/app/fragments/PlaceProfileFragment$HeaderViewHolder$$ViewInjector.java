/*
 * Binds the place header's text views, logo, check-in button, visitor avatar strip, persons panel,
 * nobody-here label and full-profile button onto a HeaderViewHolder, and sends debounced clicks to
 * the holder's handlers. Two ids, the avatar strip and the show-persons button, both lead to
 * openPersonsList. Every lookup is required, so the header layout must contain each id. reset
 * nulls only the fields, and the click listeners stay on the views.
 */
package kz.obrilia.app.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import kz.obrilia.app.R;

public class PlaceProfileFragment$HeaderViewHolder$$ViewInjector<T extends kz.obrilia.app.fragments.PlaceProfileFragment.HeaderViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_place_category, "field 'tvCategory'");
    target.tvCategory = finder.castView(view, R.id.tv_place_category, "field 'tvCategory'");
    view = finder.findRequiredView(source, R.id.tv_place_title, "field 'tvTitle'");
    target.tvTitle = finder.castView(view, R.id.tv_place_title, "field 'tvTitle'");
    view = finder.findRequiredView(source, R.id.tv_place_status, "field 'tvStatus'");
    target.tvStatus = finder.castView(view, R.id.tv_place_status, "field 'tvStatus'");
    view = finder.findRequiredView(source, R.id.img_place_logo, "field 'imgPlaceLogo'");
    target.imgPlaceLogo = finder.castView(view, R.id.img_place_logo, "field 'imgPlaceLogo'");
    // The check-in button is both stored and clickable, so the holder can disable it while a
    // check-in request runs.
    view = finder.findRequiredView(source, R.id.btn_check_in, "field 'btnCheckIn' and method 'checkIn'");
    target.btnCheckIn = finder.castView(view, R.id.btn_check_in, "field 'btnCheckIn'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.checkIn();
        }
      });
    view = finder.findRequiredView(source, R.id.tv_place_people_count, "field 'tvPersonsInPlaceCount'");
    target.tvPersonsInPlaceCount = finder.castView(view, R.id.tv_place_people_count, "field 'tvPersonsInPlaceCount'");
    // The avatar strip is kept so visitor avatars can be filled into it, and tapping it opens the
    // same persons list as the show-persons button below.
    view = finder.findRequiredView(source, R.id.ll_persons_avatars, "field 'llPersonsAvatars' and method 'openPersonsList'");
    target.llPersonsAvatars = finder.castView(view, R.id.ll_persons_avatars, "field 'llPersonsAvatars'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.openPersonsList();
        }
      });
    // These three views are assigned without a cast because the holder declares them as plain
    // View.
    view = finder.findRequiredView(source, R.id.view_place_persons, "field 'viewPlacePersons'");
    target.viewPlacePersons = view;
    view = finder.findRequiredView(source, R.id.tv_nobody_here, "field 'tvNobodyHere'");
    target.tvNobodyHere = view;
    view = finder.findRequiredView(source, R.id.btn_full_profile, "field 'btnFullProfile' and method 'openFullProfile'");
    target.btnFullProfile = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.openFullProfile();
        }
      });
    // view_generic_info and btn_show_persons_in_place only get a click listener; the holder has no
    // field for them, so reset has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.view_generic_info, "method 'openOrCollapseInfoWindow'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.openOrCollapseInfoWindow();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_show_persons_in_place, "method 'openPersonsList'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.openPersonsList();
        }
      });
  }

  @Override public void reset(T target) {
    target.tvCategory = null;
    target.tvTitle = null;
    target.tvStatus = null;
    target.imgPlaceLogo = null;
    target.btnCheckIn = null;
    target.tvPersonsInPlaceCount = null;
    target.llPersonsAvatars = null;
    target.viewPlacePersons = null;
    target.tvNobodyHere = null;
    target.btnFullProfile = null;
  }
}
