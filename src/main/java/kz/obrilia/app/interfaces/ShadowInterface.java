/*
 * Reports whether a shadow is enabled.
 */
package kz.obrilia.app.interfaces;

public interface ShadowInterface {

    boolean isShadowEnabled();

}
