/*
 * Lets a map screen toggle its info panel and returns a panel state.
 */
package kz.obrilia.app.interfaces;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public interface MapInterface {

    SlidingUpPanelLayout.PanelState openOrCollapseInfoWindow();

}
