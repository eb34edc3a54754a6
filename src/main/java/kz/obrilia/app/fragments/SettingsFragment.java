/*
 * Runs the settings screen: it hands a share text to another app, opens password change, and logs
 * the user out of the server, the VK, Facebook, Twitter and Google+ sessions, and the local app
 * state. Logout is a chain of asynchronous calls (logout, then deleteGcmToken, then
 * clearAndResetApp), and each step starts from the previous step's response handler. The database
 * helper is taken in onCreate and released in onDestroy. The chat service is bound in onStart and
 * unbound in onStop, so clearAndResetApp can close its socket.
 */
package kz.obrilia.app.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.gorbin.asne.core.SocialNetwork;
import com.github.gorbin.asne.core.SocialNetworkManager;
import com.github.gorbin.asne.facebook.FacebookSocialNetwork;
import com.github.gorbin.asne.googleplus.GooglePlusSocialNetwork;
import com.github.gorbin.asne.twitter.TwitterSocialNetwork;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.SFServiceHelper;
import kz.obrilia.app.TotalStepApplication;
import kz.obrilia.app.activities.ChangePasswordActivity;
import kz.obrilia.app.activities.GenericActivity;
import kz.obrilia.app.activities.LoadDataActivity;
import kz.obrilia.app.activities.LoginActivity;
import kz.obrilia.app.interfaces.FragmentInterface;
import kz.obrilia.app.interfaces.ShadowInterface;
import kz.obrilia.app.services.ChatService;
import kz.obrilia.app.services.QuickstartPreferences;
import kz.obrilia.app.socialNetworks.MyVkSocialNetwork;
import kz.obrilia.app.utils.Const;
import kz.obrilia.app.utils.DBHelper;
import kz.obrilia.app.utils.TotalStepRestClient;

import org.apache.http.Header;

public class SettingsFragment extends SocialNetworkManager implements View.OnClickListener, SocialNetworkManager.OnInitializationCompleteListener,
		FragmentInterface, ShadowInterface {

	/**
	 * Taken in onCreate after DBHelper.init and released in onDestroy; clearAndResetApp empties
	 * its tables.
	 */
	protected DBHelper mDbHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DBHelper.init(getActivity());
		mDbHelper = DBHelper.getHelper();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings_fragment, container, false);
		// Binds the share button to share(); the logout and change-password buttons go through
		// this fragment's onClick instead.
		ButterKnife.inject(this, view);

		view.findViewById(R.id.btn_logout).setOnClickListener(this);
		view.findViewById(R.id.btn_change_password).setOnClickListener(this);

		setHasOptionsMenu(true);
		String VK_KEY = getString(R.string.vk_app_id);
		String[] vkScope = new String[]{"friends"};
		String TWITTER_CONSUMER_KEY = getString(R.string.twitter_consumer_key);
		String TWITTER_CONSUMER_SECRET = getString(R.string.twitter_consumer_secret);
		String TWITTER_CALLBACK_URL = "http://shareapp.example";
		ArrayList<String> fbScope = new ArrayList<String>();
		fbScope.addAll(Collections.singletonList("public_profile, email, user_friends"));

		//Initiate every network from scratch with required parameters
		MyVkSocialNetwork vkNetwork = new MyVkSocialNetwork(this, VK_KEY, vkScope);
		addSocialNetwork(vkNetwork);

		FacebookSocialNetwork fbNetwork = new FacebookSocialNetwork(this, fbScope);
		addSocialNetwork(fbNetwork);

		TwitterSocialNetwork twNetwork = new TwitterSocialNetwork(this, TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET, TWITTER_CALLBACK_URL);
		addSocialNetwork(twNetwork);

		GooglePlusSocialNetwork gpNetwork = new GooglePlusSocialNetwork(this);
		addSocialNetwork(gpNetwork);

		// Runs after the four addSocialNetwork calls, so every network is registered before the
		// manager's onCreate; the completion listener is set only after that.
		super.onCreate(savedInstanceState);
		setOnInitializationCompleteListener(SettingsFragment.this);
		return view;
	}

	@OnClick(R.id.btn_share)
	public void share() {
		// Logs an android/share event to the app's analytics tracker before handing the text to
		// another app.
		Tracker t = TotalStepApplication.getInstance().getGATracker();
		t.send(new HitBuilders.EventBuilder()
				.setCategory("android")
				.setAction("share").build());

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		// The link fills the first format slot of share_message.
		sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_message), "http://shareapp.example"));
		sendIntent.setType("text/plain");
		startActivity(sendIntent);
	}

	@Override
	public void onDestroy() {
		DBHelper.release();
		super.onDestroy();
	}

	/**
	 * Set when the chat service connects and kept after a disconnect; clearAndResetApp uses it
	 * only when it is non-null.
	 */
	ChatService mService;
	/**
	 * True only between onServiceConnected and either onServiceDisconnected or onStop; onStop
	 * unbinds only while it is true.
	 */
	boolean mBound = false;
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ChatService.ChatBinder binder = (ChatService.ChatBinder) service;
			mService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBound = false;
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		Intent intent = new Intent(getActivity(), ChatService.class);
		// BIND_AUTO_CREATE starts the chat service if it is not running; mBound becomes true only
		// once onServiceConnected fires.
		getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mBound) {
			getActivity().unbindService(mConnection);
			mBound = false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_logout:
				// The server logout result is ignored, but the reset waits for it: logout's answer,
				// success or failure, goes on to deleteGcmToken.
				logout();
				// The social sessions close right away, before the server answers the logout; only
				// networks that are both initialized and connected get logout().
				if (!getInitializedSocialNetworks().isEmpty()) {
					List<SocialNetwork> socialNetworks = getInitializedSocialNetworks();
					for (SocialNetwork socialNetwork : socialNetworks) {
						if (socialNetwork.isConnected()) {
							socialNetwork.logout();
						}
					}
				}
				break;
			case R.id.btn_change_password:
				ChangePasswordActivity.start(this);
				break;
		}
	}

	/**
	 * Empty: nothing here waits on network setup.
	 */
	@Override
	public void onSocialNetworkManagerInitialized() {

	}

	public void logout() {
		String url = getString(R.string.api_logout);
		// Posts with no parameters to the api_logout URL; the reply's status code and body are
		// never read.
		TotalStepRestClient.post(url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Every path through deleteGcmToken ends in clearAndResetApp, which finishes the
				// activity and exits the process, so it runs only once the logout was sent.
				deleteGcmToken();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				deleteGcmToken();
			}
		});
	}

	private void deleteGcmToken() {
		// The push token is kept in the default preferences, not in the
		// Const.KEY_SHARED_PREFERENCES file that clearAndResetApp empties, and reads as empty when
		// none was stored.
		String token = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(QuickstartPreferences.PUSH_TOKEN, "");
		if (!TextUtils.isEmpty(token)) {
			// The token fills the slot in api_delete_gcm_token; for example, token abc gives that
			// URL with abc in place. The delete's answer is ignored, because both branches reset.
			final String url = String.format(getString(R.string.api_delete_gcm_token), token);
			TotalStepRestClient.delete(getActivity(), url, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					clearAndResetApp();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					clearAndResetApp();
				}
			});
		} else {
			// With no token to remove, the reset runs at once, without a request.
			clearAndResetApp();
		}
	}

	private void clearAndResetApp() {
		// A value of -1 means no pending data-load request; any other id is cancelled through the
		// host's service helper.
		int requestId = Prefs.getInt(LoadDataActivity.REQUEST_SERVICE_LOAD_DATA, -1);
		if (requestId != -1) {
			getServiceHelper().cancelCommand(requestId);
		}

		// Clears every key in the app's shared preferences file; apply writes the change in the
		// background.
		SharedPreferences prefs = getActivity().getSharedPreferences(Const.KEY_SHARED_PREFERENCES, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear().apply();

		mDbHelper.clearAllTables();
		// The activity is finished, the chat socket is closed if the service was reached, and the
		// login screen is started; then the process ends with exit status 0.
		getActivity().finish();
		if (mService != null)
			mService.socketDisconnect();
		LoginActivity.start(getActivity());
		System.exit(0);
	}

	/**
	 * Null when the host activity is not a GenericActivity.
	 */
	protected SFServiceHelper getServiceHelper() {
		if (getActivity() instanceof GenericActivity) {
			return ((GenericActivity) getActivity()).getServiceHelper();
		}
		return null;
	}

	@Override
	public String getToolbarTitle(Context context) {
		return context.getString(R.string.settings);
	}

	@Override
	public void onFragmentResume(boolean isRootFragment) {

	}

	@Override
	public boolean isShadowEnabled() {
		return true;
	}

}
