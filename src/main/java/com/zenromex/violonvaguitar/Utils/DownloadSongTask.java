/*
 * Downloads one file on AsyncTask's worker thread into the app's files folder and reports start
 * and end to an AsyncDLResponse on the main thread. The input list holds the url, the id and the
 * thumbnail, in that order. onPreExecute posts an ongoing notification, doInBackground streams
 * into a .part file and publishes percent progress, onProgressUpdate refreshes the notification,
 * and onPostExecute removes it and passes on the success flag. Statistics.MP3 downloads the url as
 * <id>.mp3; any other type downloads the thumbnail under the id plus the thumbnail's extension.
 */
package com.zenromex.violonvaguitar.Utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zenromex.violonvaguitar.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads a song ("mp3": the url into <files>/<id>.mp3) or its cover ("png": the thumbnail into
 * <files>/<id><ext>) from the list url, id, thumbnail, with a progress notification.
 */
@SuppressWarnings("deprecation")
public class DownloadSongTask extends AsyncTask<List<String>, Integer, Boolean> {
    private static final String CHANNEL_ID = "download";
    private final AsyncDLResponse listener;
    private final String type;
    private final Context context;
    /**
     * Supplied by the caller; tasks running at the same time need distinct ids, or they update one
     * notification.
     */
    private final int notificationId;
    private final NotificationManager notificationManager;
    private NotificationCompat.Builder notification;

    public DownloadSongTask(AsyncDLResponse listener, String type, Context context, int notificationId) {
        this.listener = listener;
        this.type = type;
        // Only the application context is kept, so a running download holds no activity.
        this.context = context.getApplicationContext();
        this.notificationId = notificationId;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    protected void onPreExecute() {
        listener.processStart();
        // Notifications need a channel from Android 8 on; earlier releases don't need one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.download), NotificationManager.IMPORTANCE_LOW));
        }
        notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.download))
                .setProgress(100, 0, true)
                .setOngoing(true);
        notificationManager.notify(notificationId, notification.build());
    }

    @Override
    protected Boolean doInBackground(List<String>... params) {
        List<String> data = params[0];
        boolean isSong = type.equals(Statistics.MP3);
        String url = isSong ? data.get(0) : data.get(2);
        // For example, id "42" with the thumbnail ".../c.png" gives 42.png, and the song of that
        // id gives 42.mp3; a thumbnail without an extension gives the bare id.
        File file = new File(context.getFilesDir(), data.get(1) + (isSong ? ".mp3" : new Utils().GetUrlExt(url)));
        // Bytes are written to <name>.part, so a file under the final name appears only after the
        // whole body has been read and the rename has succeeded.
        File part = new File(file.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Any final status other than 200 fails the task before the part file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            // -1 when the server sends no length; the notification then stays indeterminate.
            int length = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    // For example, 2,500,000 of 5,000,000 bytes gives 50; total is a long, so
                    // total * 100 can't overflow.
                    if (length > 0) publishProgress((int) (total * 100 / length));
                }
            }
            // The result is false when the rename fails, even though the bytes were written.
            return part.renameTo(file);
        } catch (Exception e) {
            e.printStackTrace();
            // Removes the partial file after an error.
            part.delete();
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        notificationManager.notify(notificationId, notification.setProgress(100, values[0], false).build());
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        // The notification is removed on success and on failure alike, before the listener hears
        // the result.
        notificationManager.cancel(notificationId);
        listener.processFinish(isSuccess);
    }

    public interface AsyncDLResponse {
        void processFinish(boolean isSuccess);

        void processStart();
    }
}
