/*
 * Fragment hooks: a resume notice with a refresh flag, and the toolbar title.
 */
package kz.obrilia.app.interfaces;

import android.content.Context;

public interface FragmentInterface {

    void onFragmentResume(boolean refresh);

    String getToolbarTitle(Context context);
}
