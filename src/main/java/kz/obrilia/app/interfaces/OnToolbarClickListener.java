/*
 * Callback for a click on the toolbar.
 */
package kz.obrilia.app.interfaces;

public interface OnToolbarClickListener {

    void onToolbarClicked();
}
