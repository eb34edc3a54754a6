/*
 * Uploads a list of local image files to an album on IntentService's worker queue, showing
 * progress in an ongoing notification. startActionUploadPhotos packs the file paths and the album
 * server id into an intent. onHandleIntent unpacks them, and uploadFiles looks the album up in the
 * local database and hands everything to Photo.postPhotos. Progress callbacks refresh the
 * notification on the main thread after more than 500 ms have been measured since the last
 * refresh. Finish and error both broadcast ACTION_PHOTOS_UPLOADED with a success flag and turn the
 * notification into a dismissible final message.
 */
package kz.obrilia.app.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.activities.MainActivity;
import kz.obrilia.app.model.Album;
import kz.obrilia.app.model.Photo;
import kz.obrilia.app.utils.DBHelper;
import kz.obrilia.app.utils.NLog;

public class UploadPhotosIntentService extends IntentService {

    /**
     * Only intents carrying this action are handled; any other action is ignored.
     */
    private static final String ACTION_UPLOAD_PHOTOS =
            "kz.armasmk.totalstep.services.action.UPLOAD_PHOTOS";

    private static final String EXTRA_FILE_PATHS =
            "kz.armasmk.totalstep.services.extra.FILE_PATHS";
    private static final String EXTRA_ALBUM_SERVER_ID =
            "kz.armasmk.totalstep.services.extra.ALBUM_SERVER_ID";
    /**
     * Shared between uploadFiles and the upload listener's callbacks, which update the same
     * builder.
     */
    NotificationManager mNotifyManager;
    NotificationCompat.Builder mBuilder;
    /**
     * Every upload uses notification id 1, so a new upload reuses the same notification slot.
     */
    int id = 1;
    /**
     * Together with elapsedTime, throttles progress refreshes; both are reset after each refresh.
     */
    long startTime;
    long elapsedTime = 0;

    /**
     * Starts this service to upload the given files to the album. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionUploadPhotos(Context context, Album album, List<String> filePathList) {
        Intent intent = new Intent(context, UploadPhotosIntentService.class);
        intent.setAction(ACTION_UPLOAD_PHOTOS);
        // The cast requires callers to pass an ArrayList; any other List implementation throws
        // ClassCastException here.
        intent.putStringArrayListExtra(EXTRA_FILE_PATHS, (ArrayList<String>) filePathList);
        intent.putExtra(EXTRA_ALBUM_SERVER_ID, album.getServerId());
        context.startService(intent);
    }

    public UploadPhotosIntentService() {
        super("UploadPhotosIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        NLog.i(UploadPhotosIntentService.class, "onHandleIntent()");
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_UPLOAD_PHOTOS.equals(action)) {
                // A missing extra yields -1, and uploadFiles then returns without doing anything.
                final long album_server_id =
                        intent.getLongExtra(EXTRA_ALBUM_SERVER_ID, -1);
                final ArrayList<String> filePathList =
                        intent.getStringArrayListExtra(EXTRA_FILE_PATHS);
                uploadFiles(album_server_id, filePathList);
            }
        }
    }

    @Override
    public void onDestroy() {
        NLog.i(UploadPhotosIntentService.class, "onDestroy()");
        // Releases the helper that uploadFiles initialised; IntentService destroys itself once its
        // queue is empty.
        DBHelper.release();
        super.onDestroy();
    }

    private void uploadFiles(long album_server_id, List<String> filePathList) {
        if (album_server_id == -1) return;
        NLog.i(UploadPhotosIntentService.class, "uploadFiles()");

        DBHelper.init(this);
        DBHelper dbHelper = DBHelper.getHelper();

        Album album = Album.getByServerId(dbHelper, album_server_id);

        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(getString(R.string.uploading_images))
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setAutoCancel(false)
                .setOngoing(true)
                .setTicker(getString(R.string.uploading_images));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setColor(getResources().getColor(R.color.colorPrimary));
        }

        // Starts the first throttle window.
        startTime = new Date().getTime();
        // Clears any notification left on id 1 before the new upload's progress appears.
        mNotifyManager.cancel(id);

        String title = getString(R.string.untitled);

        Photo.postPhotos(this, dbHelper, album, title, filePathList, new Photo.PhotoUploadListener() {
            @Override
            public void onFinish() {
                // The same action is sent on success and failure; receivers tell them apart by
                // EXTRA_SUCCESS.
                Intent intentResponse = new Intent();
                intentResponse.setAction(MainActivity.ACTION_PHOTOS_UPLOADED);
                intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
                intentResponse.putExtra(MainActivity.EXTRA_SUCCESS, true);
                sendBroadcast(intentResponse);

                showNotification(true);
            }

            @Override
            public void onError(String errorMessage) {
                Intent intentResponse = new Intent();
                intentResponse.setAction(MainActivity.ACTION_PHOTOS_UPLOADED);
                intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
                intentResponse.putExtra(MainActivity.EXTRA_SUCCESS, false);
                intentResponse.putExtra(MainActivity.EXTRA_ERROR_MESSAGE, errorMessage);
                sendBroadcast(intentResponse);

                showNotification(false);
            }

            /**
             * Вызывается при обновлении прогрессбара загрузки файлов
             *
             * @param consumedLength Количество загруженных байт
             * @param fullLength     Количество всех байт для загрузки.
             */
            @Override
            public void onProgress(long consumedLength, long fullLength) {
                final long bytesWritten = consumedLength;
                final long totalSize = fullLength;

                // The gap is measured on one callback and acted on at the next. Example: callbacks
                // at 100, 300 and 600 ms only record the elapsed time (100, 300, 600); the
                // callback at 700 ms sees 600 > 500 and posts a refresh.
                if (elapsedTime > 500) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            // Whole-number percentage from long arithmetic, e.g. 512 of 2048 bytes
                            // gives 51200 / 2048 = 25.
                            double percent = (bytesWritten * 100 / totalSize);
                            mBuilder.setProgress(100, (int) percent, false);
                            mNotifyManager.notify(id, mBuilder.build());
                            // Reset inside the posted runnable, so callbacks that arrive before it
                            // runs still take the refresh branch.
                            startTime = System.currentTimeMillis();
                            elapsedTime = 0;
                        }
                    });
                } else {
                    elapsedTime = new Date().getTime() - startTime;
                }
            }

            private void showNotification(boolean success) {
                PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                        0, new Intent(), 0);

                // The final state removes the progress bar, makes the notification dismissible and
                // no longer ongoing, and swaps in the done icon. It uses the same id, so it
                // replaces the progress notification.
                mBuilder.setContentText(
                        getString(success ? R.string.complete : R.string.upload_failure))
                        .setContentIntent(contentIntent)
                        .setProgress(0, 0, false)
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setSmallIcon(android.R.drawable.stat_sys_upload_done);
                mNotifyManager.notify(id, mBuilder.build());
            }
        });
    }
}
