/*
 * Each started intent is one download, run on IntentService's single worker thread, so downloads
 * queue and run one at a time. The steps come in a fixed order. DOWNLOADING goes out before
 * connecting, then the status code and content type are checked. Then the body is streamed with a
 * PROGRESS per read, the part file is renamed and DOWNLOADED is sent. An IOException anywhere on
 * the way sends ERROR instead of DOWNLOADED and removes the part file.
 */
package com.Selritia.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one file per start: fetches FROM_URI over HTTP into TO_PATH and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED or ERROR over LocalBroadcastManager. The body goes to TO_PATH.part first, so
 * a failed download leaves nothing at TO_PATH.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Every answer carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME copied from the request, so
     * a receiver can match it to its download without keeping state.
     */
    private Intent answer(String event, Intent request) {
        Intent intent = new Intent("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast." + event);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", request.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI"));
        intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", request.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH"));
        intent.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        String uri = request.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
        String path = request.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
        // The part file sits beside the target in the same directory, so the last step is a rename
        // within one directory rather than a copy.
        File partFile = new File(path + ".part");
        localBroadcastManager.sendBroadcast(answer("DOWNLOADING", request));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any answer but 200, including a 206 partial
            // answer, becomes ERROR.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = request.getStringArrayListExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: parameters after ';' are cut off and the rest is
            // trimmed and lowercased, so 'Text/HTML; charset=UTF-8' becomes 'text/html'. List
            // entries must be lowercase to match. A response without a type, or a request without
            // a list, passes.
            if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type + ": " + uri);
            }
            // This is -1 when the server gives no usable length, so TOTAL_BYTES may be -1.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // The part file is opened only after both checks pass, so a rejected response creates
            // none; a part file left from an earlier attempt is truncated.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[65536];
                int count;
                // There is one PROGRESS per read, carrying the running total; if every read filled
                // the 65536-byte buffer, a 200000-byte body would report 65536, 131072, 196608 and
                // 200000.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    Intent progress = answer("PROGRESS", request);
                    progress.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", totalBytes);
                    localBroadcastManager.sendBroadcast(progress);
                }
            }
            // Both streams are closed by now, so the rename moves the complete file; a failed
            // rename takes the error path, which deletes the part file.
            if (!partFile.renameTo(new File(path))) {
                throw new IOException("Unable to write " + path);
            }
            Intent downloaded = answer("DOWNLOADED", request);
            downloaded.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", request.getBooleanExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false));
            downloaded.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT"));
            localBroadcastManager.sendBroadcast(downloaded);
        } catch (IOException e) {
            // Also reached for a malformed uri, since MalformedURLException is an IOException; the
            // delete result is ignored, so this step also runs when no part file was made.
            partFile.delete();
            Intent error = answer("ERROR", request);
            error.putExtra("com.Selritia.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", e.getMessage());
            localBroadcastManager.sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
