/*
 * Lets the user write a new record on a place's wall or edit an existing one, and returns the item
 * to the caller. As on the person wall screen, an editable item in the intent switches the title,
 * the prefilled text and the visible menu item. New records are handed to PlaceWallItem.post,
 * which reports back through a callback. Edits are sent as a PUT built here. Unlike the person
 * wall, no local database write happens in this class after an edit.
 */
package kz.obrilia.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import kz.obrilia.app.R;
import kz.obrilia.app.fragments.PlaceProfileFragment;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.model.Place;
import kz.obrilia.app.model.PlaceWallItem;
import kz.obrilia.app.utils.ConnectionErrorHandler;
import kz.obrilia.app.utils.TotalStepRestClient;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPlaceWallItemActivity extends GenericActivity {

  public static final String KEY_WALL_OWNER_PLACE_PROFILE_ID =
      "key_wall_owner_place_profile_id";

  public static final String KEY_EDITABLE_WALL_ITEM = "key_editable_wall_item";
  public static final String KEY_CREATED_WALL_ITEM = "key_created_wall_item";

  Place mPlace;
  PlaceWallItem mEditableWallItem;
  EditText etText;
  Person mAuthorizedPerson;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent i = getIntent();
    // The place whose wall receives new records, given to PlaceWallItem.post.
    mPlace = i.getParcelableExtra(PlaceProfileFragment.KEY_PLACE);
    mEditableWallItem = (PlaceWallItem) i.getSerializableExtra(KEY_EDITABLE_WALL_ITEM);

    // Passed to PlaceWallItem.post as the author of new records.
    mAuthorizedPerson = Person.getLoggedInPerson(mDbHelper);

    etText = (EditText) findViewById(R.id.et_record_text);
    etText.setText(mEditableWallItem != null ? mEditableWallItem.getText() : "");
    etText.setSelection(etText.length());

    setToolbarTitle(mEditableWallItem != null ? R.string.edit_record : R.string.new_record);
  }

  @Override
  protected int getLayoutResource() {
    return R.layout.activity_new_record;
  }

  private void postPlaceWallItem(String text) {
    hideKeyboard();

    showProgressDialog(R.string.loading);

    // The request and its result handling happen inside PlaceWallItem.post. onFinish receives the
    // created item, which is returned under KEY_CREATED_WALL_ITEM.
    PlaceWallItem.post(
        this,
        mDbHelper,
        text,
        mPlace,
        mAuthorizedPerson,
        new PlaceWallItem.PostWallItemInterface() {
          @Override
          public void onFinish(PlaceWallItem placeWallItem) {
            Intent data = new Intent();
            data.putExtra(KEY_CREATED_WALL_ITEM, placeWallItem);
            setResult(RESULT_OK, data);
            dismissProgressDialog();

            finish();
          }

          @Override
          public void onError(String errorMessage) {
            // Only the dialog is closed. errorMessage is not shown, and the screen stays open for
            // another try.
            dismissProgressDialog();
          }
        }
    );
  }

  private void updateRecord(String text) {
    if (TextUtils.isEmpty(text.trim())) {
      showToast(R.string.enter_text_of_record);
    } else {
      // Input that matches the stored text after trimming shows a toast and sends nothing.
      if (mEditableWallItem.getText().equals(text)) {
        showToast(R.string.need_edit_text_of_record);
      } else {
        hideKeyboard();
        showProgressDialog(R.string.loading);

        RequestParams rp = new RequestParams();
        rp.add("text", text.trim());

        // Same URL shape as the person wall, but on the place wall endpoint with the item's server
        // id appended.
        String requestUrl = String.format("%s/%s",
            getString(R.string.api_wall_of_place), mEditableWallItem.getServerId()
        );

        TotalStepRestClient.put(requestUrl, rp, new AsyncHttpResponseHandler() {
          @Override
          public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            if (statusCode == 200) {
              try {
                JSONObject object = new JSONObject(new String(responseBody));
                mEditableWallItem.setText(object.getString("text"));

                // The edited item goes back in the launching intent under KEY_EDITABLE_WALL_ITEM.
                // The caller does any caching.
                Intent data = getIntent();
                data.putExtra(KEY_EDITABLE_WALL_ITEM, mEditableWallItem);
                setResult(RESULT_OK, data);

                dismissProgressDialog();
                showToast(R.string.record_updated);
                finish();
              } catch (JSONException e) {
                showToast(e.getMessage());
              }
            }
            dismissProgressDialog();
          }

          @Override
          public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                Throwable error) {
            dismissProgressDialog();
            showToast(ConnectionErrorHandler.getLocalizedMessage(
                NewPlaceWallItemActivity.this, statusCode, error));
          }
        });
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.new_record_menu, menu);
    menu.findItem(R.id.menu_item_post_new_record).setVisible(mEditableWallItem == null);
    menu.findItem(R.id.menu_item_update_record).setVisible(mEditableWallItem != null);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    String text = etText.getText().toString().trim();

    switch (item.getItemId()) {
      case R.id.menu_item_post_new_record:
        // The empty check sits here because postPlaceWallItem does not check its text itself.
        if (TextUtils.isEmpty(text.trim())) {
          showToast(R.string.enter_text_of_record);
          // Returning true consumes the selection, so the superclass handler is skipped for empty
          // input.
          return true;
        }
        postPlaceWallItem(text);
        break;
      case R.id.menu_item_update_record:
        updateRecord(text);
        break;
    }

    return super.onOptionsItemSelected(item);
  }
}
