/*
 * Shows a paged list of one person's check-ins. The person is read from the database by the server
 * id passed to newInstance. Pages are then requested from the REST API one at a time: the first
 * when the view is created, the next when the list is scrolled to its end, or after a failure when
 * the footer retry button is tapped. Each response is parsed into CheckIn objects, creating any
 * missing Place rows first. The pagination headers update the current and total page counts, and
 * tapping a check-in opens its place's profile on top.
 */
package kz.obrilia.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.adapters.CheckInAdapter;
import kz.obrilia.app.model.CheckIn;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.model.Place;
import kz.obrilia.app.utils.ConnectionErrorHandler;
import kz.obrilia.app.utils.TotalStepRestClient;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Сюда передается идентификатор человека, по нему получаем чекины
 */
public class PersonCheckInListFragment extends GenericListFragment implements AbsListView.OnScrollListener,
		View.OnClickListener {
	@InjectView(android.R.id.list)
	ListView mListView;
	@InjectView(R.id.progressBar)
	ProgressBar progressBar;

	/**
	 * Loaded in onCreateView; fetchPersonCheckIns needs it to be non-null.
	 */
	Person mPerson;

	// Кнопка ошибки стены и контейнер видимых/невидимых элементов
	Button btnRepeatLoadWall;
	View viewFooterProgress;
	View viewFooter;

	/**
	 * The last page requested or reported by the server; 0 means nothing has been loaded yet. It
	 * is increased before each request and decreased again on failure.
	 */
	private int mPaginationCurrentPage = 0;
	/**
	 * Total page count from the X-Pagination-Page-Count header; it stays 0 until the first
	 * successful response.
	 */
	private int mPaginationTotalPages = 0;

	/**
	 * The item count at which the last scroll-triggered load started, so one end-of-list position
	 * triggers only one request.
	 */
	int preLast = 0;
	/**
	 * True while a request is pending; it blocks loads triggered by scrolling.
	 */
	boolean mIsDownloading;

	private CheckInAdapter mAdapter;
	/**
	 * Every check-in loaded so far, collected across pages.
	 */
	private List<CheckIn> mCheckInList = new ArrayList<CheckIn>();

	/**
	 * @param personServerId Идентификатор посетителя
	 */
	public static Fragment newInstance(long personServerId) {
		// Only the server id is stored; the Person is looked up from the database when the view is
		// created.
		Bundle args = new Bundle();
		args.putLong(Person.KEY_SERVER_ID, personServerId);
		Fragment fragment = new PersonCheckInListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_person_checkin_list, container, false);

		ButterKnife.inject(this, view);

		// The footer holds the progress view and retry button for later pages. It is added to the
		// list only from the second request on, or when the first one fails.
		viewFooter = inflater.inflate(R.layout.wall_list_footer, null);
		viewFooterProgress = viewFooter.findViewById(R.id.view_progress);
		btnRepeatLoadWall = (Button) viewFooter.findViewById(R.id.btn_repeat_load);
		btnRepeatLoadWall.setOnClickListener(this);

		//Получаем информацию о человеке
		Bundle bundle = getArguments();
		if (bundle != null) {
			if (bundle.containsKey(Person.KEY_SERVER_ID)) {
				long personServerId = bundle.getLong(Person.KEY_SERVER_ID);
				mPerson = Person.getByServerId(mDbHelper, personServerId);
			}
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mListView.setOnScrollListener(this);

		fetchPersonCheckIns();
	}

	private void fetchPersonCheckIns() {
		// Continue only for the first page or while another page remains. For example, current 2
		// and total 3 gives 3 <= 3 and proceeds, while current 3 and total 3 stops.
		if (!(mPaginationCurrentPage == 0 || mPaginationCurrentPage + 1 <= mPaginationTotalPages)) {
			return;
		}

		// From the second page on, the footer with its spinner is shown below the list; the count
		// check keeps it from being added twice.
		if (mPaginationCurrentPage > 0 && getListView().getFooterViewsCount() == 0) {
			getListView().addFooterView(viewFooter, null, false);
		}

		// The full-screen progress bar is used only for the first page; later pages use the footer
		// spinner.
		if (mPaginationCurrentPage == 0) {
			progressBar.setVisibility(View.VISIBLE);
		}

		btnRepeatLoadWall.setVisibility(View.GONE);
		viewFooterProgress.setVisibility(View.VISIBLE);

		// The page number is increased before formatting, so a current page of 0 requests page 1.
		String url = String.format(getString(R.string.api_check_in_search),
				mPerson.getUserId(), ++mPaginationCurrentPage);
		mIsDownloading = true;
		TotalStepRestClient.get(url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Only a 200 response is parsed.
				if (statusCode == HttpStatus.SC_OK) {
					mIsDownloading = false;
					String response = new String(responseBody);
					try {
						JSONArray array = new JSONArray(response);
						List<CheckIn> checkInList = new ArrayList<CheckIn>();
						for (int i = 0; i < array.length(); i++) {
							JSONObject checkInObject = array.getJSONObject(i);
							long placeServerId = checkInObject.getLong("place_id");
							// Check-ins refer to places by server id. A place that is not stored
							// yet is created from the embedded place object, then read back so
							// that the CheckIn gets the stored instance.
							Place place = Place.getByServerId(mDbHelper, placeServerId);
							if (place == null) {
								Place.create(mDbHelper, Place.fromJson(mDbHelper,
										checkInObject.getJSONObject("place")));
								place = Place.getByServerId(mDbHelper, placeServerId);
							}

							CheckIn checkIn = CheckIn.fromJson(checkInObject, place);
							checkInList.add(checkIn);
						}

						//Получаем заголовки и определяем текущую страничку и максимальное количество страниц
						for (Header header : headers) {
							if (header.getName().equals("X-Pagination-Current-Page")) {
								mPaginationCurrentPage = Integer.parseInt(header.getValue());
							} else if (header.getName().equals("X-Pagination-Page-Count")) {
								mPaginationTotalPages = Integer.parseInt(header.getValue());
							}
						}

						setAdapter(checkInList);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				mIsDownloading = false;
				// Undoes the increase made before the request, so a retry asks for the same page
				// again.
				mPaginationCurrentPage--;
				// The response can arrive after the fragment has been removed; views are touched
				// only while it is added.
				if (isAdded()) {
					// A failed first page attaches the footer too, over an empty list, so that its
					// retry button shows.
					if (mListView.getFooterViewsCount() == 0) {
						mListView.addFooterView(viewFooter, null, false);
						setAdapter(new ArrayList<CheckIn>());
					}
					btnRepeatLoadWall.setVisibility(View.VISIBLE);
					viewFooterProgress.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);

					showToast(ConnectionErrorHandler.getLocalizedMessage(getActivity(), statusCode, error));
				}
			}
		});
	}

	private void setAdapter(List<CheckIn> adapterList) {
		// Ignored when the fragment is no longer added, since a late response may call this.
		if (isAdded()) {
			progressBar.setVisibility(View.GONE);

			// The new page is appended to the full list. The first page creates the adapter with
			// just that page, and later pages pass the whole collected list.
			mCheckInList.addAll(adapterList);
			if (mAdapter == null) {
				mAdapter = new CheckInAdapter(getActivity(), adapterList);
				setListAdapter(mAdapter);
			} else {
				// The scroll position is saved before setListAdapter and restored after it, so
				// adding a page does not move the list's visible position.
				Parcelable state = mListView.onSaveInstanceState();
				mAdapter.setData(mCheckInList);
				setListAdapter(mAdapter);
				mListView.onRestoreInstanceState(state);

				// After a successful page the footer is removed unless the retry button is
				// visible; the next fetch adds it again.
				if (btnRepeatLoadWall.getVisibility() != View.VISIBLE) {
					mListView.removeFooterView(viewFooter);
				}
			}

			if (mAdapter.isEmpty()) {
				setEmptyText(getString(R.string.empty_checkins));
			}

			mListView.setOnScrollListener(this);
		}
	}

	private void setEmptyText(String text) {
		// Only a TextView empty view can show the text; any other empty view is left alone.
		if (mListView.getEmptyView() != null && mListView.getEmptyView() instanceof TextView) {
			((TextView) mListView.getEmptyView()).setText(text);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_repeat_load:
				fetchPersonCheckIns();
				break;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The item is read through the list's own adapter. The footer was added as not selectable,
		// so taps reach here only for check-ins.
		CheckIn checkIn = (CheckIn) l.getAdapter().getItem(position);
		addFragment(PlaceProfileFragment.newInstance(checkIn.getPlace()));
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The end is reached when the first visible position plus the visible count equals the
		// total. For example, first 10, visible 5 and total 15 gives 15.
		final int lastItem = firstVisibleItem + visibleItemCount;
		// Loads the next page once per end position, never while a request runs, and not while the
		// retry button is waiting after a failure.
		if ((lastItem == totalItemCount)
				&& (preLast != lastItem)
				&& (!this.mIsDownloading)
				&& (this.btnRepeatLoadWall.getVisibility() != View.VISIBLE)) {
			preLast = lastItem;
			fetchPersonCheckIns();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the injected view fields once the view is destroyed.
		ButterKnife.reset(this);
	}

	@Override
	public String getToolbarTitle(Context context) {
		return getString(R.string.places);
	}

	@Override
	public boolean isShadowEnabled() {
		return true;
	}
}
