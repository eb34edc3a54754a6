package kz.obrilia.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of every screen: gives it the application's service helper and, while it is resumed, the
 * results of the helper's commands.
 */
public abstract class SFBaseActivity extends AppCompatActivity implements SFServiceCallbackListener {
	private SFServiceHelper serviceHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		serviceHelper = TotalStepApplication.getApplication(this).getServiceHelper();
	}

	@Override
	protected void onResume() {
		super.onResume();
		serviceHelper.addListener(this);
	}

	@Override
	protected void onPause() {
		serviceHelper.removeListener(this);
		super.onPause();
	}

	public SFServiceHelper getServiceHelper() {
		return serviceHelper;
	}

	@Override
	public void onServiceCallback(int requestId, Intent requestIntent, int resultCode, Bundle resultData) {
	}
}
