/*
 * Lets the user write a new record on a person's wall or edit an existing one, then returns the
 * result to the caller. The mode depends on whether the intent carries an editable wall item. That
 * choice sets the prefilled text, the toolbar title and which of the two menu items is visible.
 * onOptionsItemSelected trims the text and calls postRecord or updateRecord. Each shows a progress
 * dialog, sends an async request through TotalStepRestClient, and on success sets RESULT_OK with
 * the item in the result intent and finishes. The local database is written only when the
 * logged-in person owns the wall.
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
import kz.obrilia.app.model.Person;
import kz.obrilia.app.model.WallItem;
import kz.obrilia.app.utils.ConnectionErrorHandler;
import kz.obrilia.app.utils.TotalStepRestClient;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPersonWallItemActivity extends GenericActivity {

  /**
   * Server profile id of the wall owner. It reads as -1 when the extra is missing and is sent as
   * wall_owner_profile_id.
   */
  public static final String KEY_WALL_OWNER_PROFILE_ID = "key_wall_owner_profile_id";
  /**
   * Present only when editing. The same key carries the edited item back in the result.
   */
  public static final String KEY_EDITABLE_WALL_ITEM = "key_editable_wall_item";
  /**
   * Result extra key for the item created by postRecord.
   */
  public static final String KEY_CREATED_WALL_ITEM = "key_created_wall_item";

  long mWallOwnerProfileId;
  WallItem mEditableWallItem;
  EditText etText;
  /**
   * Logged-in person. Their server id is compared with the wall owner id to decide whether to
   * cache locally.
   */
  Person mPerson;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent i = getIntent();
    mWallOwnerProfileId = i.getLongExtra(KEY_WALL_OWNER_PROFILE_ID, -1);
    mEditableWallItem = (WallItem) i.getSerializableExtra(KEY_EDITABLE_WALL_ITEM);

    mPerson = Person.getLoggedInPerson(mDbHelper);

    etText = (EditText) findViewById(R.id.et_record_text);
    etText.setText(mEditableWallItem != null ? mEditableWallItem.getText() : "");
    // Puts the cursor after any prefilled text.
    etText.setSelection(etText.length());

    setToolbarTitle(mEditableWallItem != null ? R.string.edit_record : R.string.new_record);
  }

  @Override
  protected int getLayoutResource() {
    return R.layout.activity_new_record;
  }

  private void postRecord(String text) {
    // The text arrives already trimmed, so an empty or all-space entry only shows a toast and
    // sends no request.
    if (TextUtils.isEmpty(text.trim())) {
      showToast(R.string.enter_text_of_record);
    } else {
      hideKeyboard();
      showProgressDialog(R.string.loading);

      RequestParams rp = new RequestParams();
      rp.add("text", text);
      // The parent id sent is fixed at 0. The parent actually looked up below comes from the
      // wall_item_parent_id in the response.
      rp.add("wall_item_parent_id", String.valueOf(0));
      rp.add("wall_owner_profile_id", String.valueOf(mWallOwnerProfileId));

      TotalStepRestClient.post(getString(R.string.api_wall_of_person),
          rp,
          new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
              // Only status 201 is handled here. Any other success status leaves the dialog shown
              // and the screen open.
              if (statusCode == 201) {
                try {
                  JSONObject object = new JSONObject(new String(responseBody));
                  WallItem newWallItem = WallItem.fromJson(object);

                  // Parent and writer are resolved from the local database by the ids in the
                  // response, so the returned item carries linked objects.
                  WallItem parentWallItem = WallItem.getByServerId(mDbHelper,
                      object.getLong("wall_item_parent_id"));
                  Person writerPerson = Person.getByServerId(mDbHelper,
                      object.getLong("writer_profile_id"));

                  newWallItem.setWriterPerson(writerPerson);
                  newWallItem.setParentWallItem(parentWallItem);

                  Intent data = new Intent();

                  // Only a record on the logged-in person's own wall is cached. It is then re-read
                  // by server id so the result holds the stored row.
                  if (mPerson.getServerId() == newWallItem.getWallOwnerProfileId()) {
                    WallItem.create(mDbHelper, newWallItem);
                    newWallItem = WallItem.getByServerId(mDbHelper, newWallItem.getServerId());
                  }

                  data.putExtra(KEY_CREATED_WALL_ITEM, newWallItem);
                  setResult(RESULT_OK, data);

                  dismissProgressDialog();
                  showToast(R.string.record_created);
                  finish();
                } catch (JSONException e) {
                  e.printStackTrace();
                  dismissProgressDialog();
                  showToast(e.getMessage());
                }
              }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
              dismissProgressDialog();
              showToast(ConnectionErrorHandler.getLocalizedMessage(
                  NewPersonWallItemActivity.this, statusCode, error));
            }
          }
      );
    }
  }

  private void updateRecord(String text) {
    if (TextUtils.isEmpty(text.trim())) {
      showToast(R.string.enter_text_of_record);
    } else {
      // Unchanged text only shows a toast. For example, a stored "Hi" and an input of "  Hi " trim
      // to equal strings, so no request is sent.
      if (mEditableWallItem.getText().equals(text)) {
        showToast(R.string.need_edit_text_of_record);
      } else {
        hideKeyboard();
        showProgressDialog(R.string.loading);

        RequestParams rp = new RequestParams();
        rp.add("text", text.trim());

        // Builds the item URL, e.g. server id 42 gives the wall endpoint followed by "/42".
        String requestUrl = String.format("%s/%s",
            getString(R.string.api_wall_of_person), mEditableWallItem.getServerId()
        );

        TotalStepRestClient.put(requestUrl, rp, new AsyncHttpResponseHandler() {
          @Override
          public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            if (statusCode == 200) {
              try {
                JSONObject object = new JSONObject(new String(responseBody));
                // The local copy takes the text as returned by the server, not the typed input.
                mEditableWallItem.setText(object.getString("text"));

                // The result reuses the launching intent, so the caller gets its own extras back
                // with the edited item under the same key.
                Intent data = getIntent();
                if (mPerson.getServerId() == mEditableWallItem.getWallOwnerProfileId()) {
                  WallItem.update(mDbHelper, mEditableWallItem);
                }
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
            // The default message shows the status and error text. Status 0 means no response, so
            // it is replaced by the no-connection string.
            String message = String.format("Status code: %s, %s", statusCode, error.getMessage());

            switch (statusCode) {
              case 0:
                message = getString(R.string.no_internet_connection);
                break;
            }

            showToast(message);
            dismissProgressDialog();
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
        postRecord(text);
        break;
      case R.id.menu_item_update_record:
        updateRecord(text);
        break;
    }

    return super.onOptionsItemSelected(item);
  }
}
