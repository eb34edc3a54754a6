/*
 * Turns incoming GCM push messages into system notifications. onMessageReceived reads the numeric
 * "type" from the bundle, parses the sender's profile JSON, and for wall items also the wall item
 * JSON and its parent id, then passes them to one of two notification builders. A friend request
 * also increments the logged-in person's pending request count in the local database before it
 * notifies. Each notification opens MainActivity with extras naming the requester or the wall item
 * parent. A JSON parse failure is printed and no notification is shown; an empty type or a number
 * other than 1, 3 or 4 is ignored.
 */
package kz.obrilia.app.services;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;

import kz.obrilia.app.R;
import kz.obrilia.app.activities.MainActivity;
import kz.obrilia.app.fragments.PersonProfileFragment;
import kz.obrilia.app.model.Person;
import kz.obrilia.app.model.WallItem;
import kz.obrilia.app.utils.DBHelper;
import kz.obrilia.app.utils.NLog;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {

    public static final String KEY_JSON_PROFILE_ID = "profile_id";

    /**
     * Bundle key whose value is a decimal string matched against the TYPE_ constants below.
     */
    private static final String KEY_TYPE = "type";
    private static final int TYPE_FRIEND_REQUEST = 1;
    private static final int TYPE_NEW_WALL_ITEM = 3;
    private static final int TYPE_NEW_WALL_ITEM_REPLY = 4;

    /**
     * The LED blinks white, 3000 ms on and 2000 ms off.
     */
    private final int NOTIFICATION_LED_COLOR = Color.WHITE;
    private final int NOTIFICATION_ON_MS = 3000;
    private final int NOTIFICATION_OFF_MS = 2000;
    /**
     * Assigned on every message before either builder uses it.
     */
    NotificationManagerCompat notificationManager;

    /**
     * Called when message is received.
     *
     * @param from   SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *               For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);
        // Only logged; the notification text comes from the profile and wall_item fields.
        String message = data.getString("message");
        NLog.d(MyGcmListenerService.class, "From: " + from);
        NLog.d(MyGcmListenerService.class, "Message: " + message);
        NLog.d(MyGcmListenerService.class, "Data: " + data.toString());
        notificationManager = NotificationManagerCompat.from(getApplicationContext());

        String type = data.getString(KEY_TYPE);
        if (!TextUtils.isEmpty(type)) {
            switch (Integer.valueOf(type)) {
                case TYPE_FRIEND_REQUEST:
                    Person friend_request_person;
                    try {
                        // The profile field is a JSON string, not a nested bundle.
                        friend_request_person = Person.fromJsonParticle(new JSONObject(data.getString("profile")));
                        showFriendNotification(friend_request_person);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                // Both wall-item types share one path. The wall_item JSON must contain
                // wall_item_parent_id, or getLong throws and nothing is shown.
                case TYPE_NEW_WALL_ITEM:
                case TYPE_NEW_WALL_ITEM_REPLY:
                    Person wall_item_write_person;
                    try {
                        wall_item_write_person = Person.fromJsonParticle(
                                new JSONObject(data.getString("profile")));
                        JSONObject wall_item_json_object =
                                new JSONObject(data.getString("wall_item"));
                        WallItem wallItem = WallItem.fromJsonParticle(wall_item_json_object);
                        long wall_item_parent_id = wall_item_json_object.getLong("wall_item_parent_id");

                        showNewWallItemNotification(wall_item_write_person, wallItem, wall_item_parent_id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }
        }
    }

    /**
     * Builds the wall-item notification: tapping opens MainActivity flagged as a new record,
     * carrying the parent wall item's server id.
     */
    private void showNewWallItemNotification(Person writer, WallItem wallItem, long wallItemParentServerId) {
        Intent viewIntent = new Intent(this, MainActivity.class);
        viewIntent.putExtra(MainActivity.EXTRA_NEW_RECORD, true);
        viewIntent.putExtra(MainActivity.EXTRA_WALL_ITEM_REPLY_PARENT_ID, wallItemParentServerId);
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the writer's server id cast to int. Ids above the int range wrap
        // around. A pending intent still held for the same writer takes this push's extras.
        PendingIntent viewPendingIntent =
                PendingIntent.getActivity(this, (int) writer.getServerId(), viewIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        String contentText = wallItem.getText();
        // The title is a string resource formatted with the writer's full name.
        String contentTitle = String.format(getString(R.string.person_wrote_record), writer.getFullName());
        Bitmap defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.no_avatar);
        String icon_url = writer.getAvatarUrl();

        // The large icon is the writer's avatar fetched through ChatService when a URL is present,
        // otherwise the bundled no_avatar image.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(!TextUtils.isEmpty(icon_url) ?
                        ChatService.getBitmapForUrl(icon_url) : defaultIcon)
                .setSmallIcon(R.drawable.ic_push)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(viewPendingIntent)
                .setAutoCancel(true);

        // A fixed id of 3, so each new wall-item notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(TYPE_NEW_WALL_ITEM, notificationBuilder.build());
    }

    private void showFriendNotification(Person person) {
        // A null person produces neither a count change nor a notification.
        if (person != null) {
            // The database is opened only around the counter update and released right after.
            DBHelper.init(this);
            DBHelper dbHelper = DBHelper.getHelper();

            Person authorized_person = Person.getLoggedInPerson(dbHelper);
            // Adds one per push received, so a repeated push for the same request counts twice.
            authorized_person.setCountFriendRequests(authorized_person.getCountFriendRequests() + 1);
            Person.update(dbHelper, authorized_person);

            DBHelper.release();

            Intent viewIntent = new Intent(this, MainActivity.class);
            long person_id = person.getServerId();
            viewIntent.putExtra(PersonProfileFragment.KEY_IS_FRIEND_REQUEST, true);
            viewIntent.putExtra(PersonProfileFragment.KEY_PERSON_SERVER_ID, person_id);
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The request code is the requester's id cast to int. Without FLAG_UPDATE_CURRENT, an
            // unused pending intent for the same id is reused, but its extras are the same person
            // anyway.
            PendingIntent viewPendingIntent =
                    PendingIntent.getActivity(this, (int) person_id, viewIntent,
                            PendingIntent.FLAG_ONE_SHOT);

            String contentTitle = getString(R.string.request_friend);
            String contentText = String.format(getString(R.string.person_want_to_be_friend),
                    person.getFullName());

            Bitmap defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.no_avatar);
            String icon_url = person.getAvatarUrl();

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setLargeIcon(!TextUtils.isEmpty(icon_url) ?
                            ChatService.getBitmapForUrl(icon_url) : defaultIcon)
                    .setSmallIcon(R.drawable.ic_push)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(viewPendingIntent)
                    .setLights(NOTIFICATION_LED_COLOR, NOTIFICATION_ON_MS, NOTIFICATION_OFF_MS)
                    .setAutoCancel(true);

            // Keyed by the requester's id, so a second request from the same person replaces that
            // person's notification while different people each get their own.
            notificationManager.notify((int) person_id, notificationBuilder.build());
        }
    }
}
