/*
 * Handles requests one at a time on the IntentService's worker thread. onHandleIntent reads the
 * item, folder and type; openAudio picks the source stream; addToMediaStore copies it into public
 * storage and registers it; RingtoneManager then points the type's default at the new entry. Every
 * I/O or runtime failure becomes an ERROR broadcast, so each request gets exactly one local reply.
 * onHandleIntent owns and closes the input stream, while copy closes the output stream it is
 * given.
 */
package com.ixlerel.dev500880.app788845;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies its audio (an
 * asset of the playlist's folder, or a finished download of the audio cache) to that type's public
 * folder on external storage, adds the copy to the MediaStore and sets it as the type's default.
 * Broadcasts RINGTONE_SET when done, else ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.ixlerel.dev500880.app788845.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.ixlerel.dev500880.app788845.SetRingtoneService.AUDIO_FOLDER";
    /**
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    static final String EXTRA_RINGTONE_TYPE = "com.ixlerel.dev500880.app788845.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev500880.app788845.extra.ERROR_MESSAGE";

    static final String RINGTONE_SET = "com.ixlerel.dev500880.app788845.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.ixlerel.dev500880.app788845.SetRingtoneService.ERROR";

    /**
     * This name matches the one PlaylistAdapter uses, so both read the cache map that
     * AudioCacheService keeps under it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra, the track becomes a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            InputStream in = openAudio(item, folder);
            try {
                // The copy takes the last path segment of the track's url as its name, so a url
                // ending in /ep12.mp3 gives ep12.mp3; the extension of that name also decides the
                // MIME type.
                Uri uri = addToMediaStore(in, new File(item.url).getName(), item.title, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            } finally {
                // Closed in finally, so a failed copy or MediaStore insert does not leave the
                // asset or cache file open.
                in.close();
            }
            result = new Intent(RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(ERROR);
            // String.valueOf turns an exception without a message into the text "null" rather than
            // a missing extra.
            result.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent through LocalBroadcastManager, so only receivers registered in this process hear
        // the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isLocalAsset()) {
            // The asset path is folder/url when a folder is given, else the url alone; for
            // example, folder "sounds" and url "bell.mp3" open sounds/bell.mp3.
            return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url);
        }
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // Any item that is not an asset must be fully downloaded; a file that is still queued or
        // downloading fails here with FileNotFoundException, which becomes an ERROR broadcast.
        if (cacheMap == null || !cacheMap.isCached(item.url)) {
            throw new FileNotFoundException("Not downloaded: " + item.url);
        }
        return new FileInputStream(cacheMap.getFilePath(item.url));
    }

    /**
     * Copies the audio into the type's public folder and returns its new MediaStore entry, flagged
     * for the type. From Android 10 the MediaStore makes the file and the audio is written through
     * it; before, the file is written and its path is added.
     */
    private Uri addToMediaStore(InputStream in, String fileName, String title, int type) throws IOException {
        // Any type other than alarm or notification is filed under ringtones.
        String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(fileName));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        // Falls back to audio/mpeg when the name has no extension or MimeTypeMap does not know it.
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Only the chosen type's flag is true, and the copy is kept out of music listings.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                // copy closes the MediaStore output stream once all bytes are written.
                copy(in, resolver.openOutputStream(uri));
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The folder is created on first use; if it is missing and mkdirs fails, the request
            // stops with an IOException.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            File file = new File(dir, fileName);
            // FileOutputStream overwrites any file of the same name already in the folder.
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // getContentUriForPath picks the MediaStore volume from the file's path.
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        // A null insert on either branch is reported as an I/O error, so onHandleIntent never sets
        // a null default.
        if (uri == null) {
            throw new IOException("Not added to the MediaStore: " + fileName);
        }
        return uri;
    }

    /**
     * Copies in 8 KB chunks until read returns -1; the output is closed even when a read or write
     * fails, and the input is left to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
