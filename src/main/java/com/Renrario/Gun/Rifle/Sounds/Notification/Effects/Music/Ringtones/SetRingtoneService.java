package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a sound to the public folder of its type on external storage, registers the copy with
 * the MediaStore and makes it the default ringtone, notification sound or alarm sound. Ends with
 * a RINGTONE_SET broadcast, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            int type = intent.getIntExtra(RINGTONE_TYPE, -1);
            try {
                set = item != null && setAs(item, intent.getStringExtra(AUDIO_FOLDER), type);
            } catch (IOException | RuntimeException exception) {
                // A SecurityException (no permission) ends here too.
                Log.w(TAG, "Could not set the sound", exception);
            }
        }
        Intent result = new Intent(set ? RINGTONE_SET : ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns false when the type, the item's source or a system step is refused.
     */
    private boolean setAs(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            directory = Environment.DIRECTORY_RINGTONES;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            break;
        case RingtoneManager.TYPE_ALARM:
            directory = Environment.DIRECTORY_ALARMS;
            break;
        default:
            return false;
        }
        ContentResolver resolver = getContentResolver();
        String name;
        String mimeType;
        InputStream input;
        if (item.isAsset()) {
            name = new File(item.uri).getName();
            mimeType = URLConnection.guessContentTypeFromName(name);
            input = getAssets().open(item.assetPath(folder));
        } else if (item.isLocal()) {
            // A plain path, or a file:// or content:// URI.
            Uri source = item.uri.startsWith("/") ? Uri.fromFile(new File(item.uri)) : Uri.parse(item.uri);
            name = source.getLastPathSegment();
            mimeType = URLConnection.guessContentTypeFromName(name);
            if (mimeType == null) {
                mimeType = resolver.getType(source);
            }
            input = resolver.openInputStream(source);
        } else {
            return false;
        }
        File target;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            target = new File(dir, name);
            // A copy set before is registered again: its old row goes first, while the file it
            // would take along is still the old one.
            resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[] { target.getAbsolutePath() });
            copy(input, target);
        } finally {
            input.close();
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri registered = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (registered == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, registered);
        // The platform skips, without an exception, a URI whose MIME type it can't read.
        return registered.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }

    private static void copy(InputStream input, File target) throws IOException {
        OutputStream output = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        } finally {
            output.close();
        }
    }
}
