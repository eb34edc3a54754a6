/*
 * Callback that receives a single room that has changed.
 */
package kz.obrilia.app.interfaces;

import kz.obrilia.app.model.Room;

public interface OnRoomListChangedListener {

    void onRoomChanged(Room room);
}
