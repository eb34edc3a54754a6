/*
 * Callback fired after a friend has been added.
 */
package kz.obrilia.app.interfaces;

public interface FriendsInterface {

    void onAddedFriend();

}
