/*
 * Callback that passes a wall item change intent along with the calling class.
 */
package kz.obrilia.app.interfaces;

import android.content.Intent;

public interface OnWallItemChangedListener {

    void onWallItemChanged(Intent intent, Class callerClass);

}
