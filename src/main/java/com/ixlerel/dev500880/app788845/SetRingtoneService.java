package com.ixlerel.dev500880.app788845;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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

    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            File copy = copyAudio(item, folder, getPublicDirectory(type));
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(copy, item.title, type));
            result = new Intent(RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private static File getPublicDirectory(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = Environment.DIRECTORY_ALARMS;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            default:
                name = Environment.DIRECTORY_RINGTONES;
                break;
        }
        return Environment.getExternalStoragePublicDirectory(name);
    }

    /**
     * Copies the item's audio into directory under the name its URL ends with.
     */
    private File copyAudio(AudioItem item, String folder, File directory) throws IOException {
        InputStream in;
        if (item.isLocalAsset()) {
            in = getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url);
        } else {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
            if (cacheMap == null || !cacheMap.isCached(item.url)) {
                throw new FileNotFoundException("Not downloaded: " + item.url);
            }
            in = new FileInputStream(cacheMap.getFilePath(item.url));
        }
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create " + directory);
            }
            File copy = new File(directory, new File(item.url).getName());
            OutputStream out = new FileOutputStream(copy);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            return copy;
        } finally {
            in.close();
        }
    }

    /**
     * The MediaStore entry of the copy, flagged for the type; an entry of an earlier copy at the
     * same path is replaced.
     */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("Not added to the MediaStore: " + path);
        }
        return uri;
    }
}
