/*
 * Lets a listener hear that an album was changed or removed.
 */
package kz.obrilia.app.interfaces;

public interface OnAlbumChangedListener {

    void onAlbumChanged();
    void onAlbumRemoved();
}
