/*
 * Forwards any click on the view it is set on to the given activity's startLoadData, restarting
 * the data load.
 */
package kz.obrilia.app.activities;

import android.view.View;

class RestartClickListener implements View.OnClickListener{

    final LoadDataActivity activity;
    RestartClickListener(LoadDataActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startLoadData();
    }
}
