/*
 * Runs each request on the IntentService's worker thread. onHandleIntent reads the track, asset
 * folder and sound type from the intent's extras, then calls setSound. Any IOException or
 * RuntimeException becomes an ERROR broadcast, so a failed copy or registration still answers the
 * sender. setSound picks the public folder by type and copies the audio into a file named after
 * the last segment of the track's address. It then registers that file with the MediaStore and
 * points the system default for the type at the new entry.
 */
package lanbenor.nohadev;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track's audio (a bundled asset of AUDIO_FOLDER, or the file at its address) into the
 * public Ringtones, Notifications or Alarms folder, adds it to the MediaStore and makes it the
 * default sound of RINGTONE_TYPE; answers with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService
{
    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra("lanbenor.nohadev.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("lanbenor.nohadev.SetRingtoneService.AUDIO_FOLDER");
        // Without this extra, the sound is set as the phone ringtone.
        int type = intent.getIntExtra("lanbenor.nohadev.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        String result = "lanbenor.nohadev.SetRingtoneService.RINGTONE_SET";
        try {
            setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "lanbenor.nohadev.SetRingtoneService.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException
    {
        // TYPE_ALARM maps to Alarms and TYPE_NOTIFICATION to Notifications; any other value,
        // TYPE_RINGTONE included, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // If the folder cannot be made, opening the output file below throws, which ends in the
        // ERROR broadcast.
        dir.mkdirs();
        // The name is the text after the last '/': "sounds/bell.ogg" gives "bell.ogg". An address
        // with no '/' is used whole, since lastIndexOf returns -1 and the substring starts at 0.
        File file = new File(dir, item.uri.substring(item.uri.lastIndexOf('/') + 1));

        // Asset paths are relative to the playlist folder when one is set, as in the activity.
        try (InputStream input = item.isAsset()
                ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
             OutputStream out = new FileOutputStream(file)) {
            // Copies in 8 KiB chunks until read reports the end of the stream; try-with-resources
            // closes both streams even when the copy fails.
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is looked up from the address's extension, such as "ogg"; for an extension
        // the map does not know, it is null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri)));
        // For the three known types exactly one flag is true, matching the folder chosen above;
        // for any other type none is set.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Picks the internal or external audio table from where the path lies.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // A copy set before is replaced rather than listed twice.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        // A null insert result is turned into an IOException, so it reaches the ERROR broadcast
        // instead of setting a null default.
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null)
            throw new IOException("MediaStore refused " + path);
        // Any RuntimeException thrown here, such as a SecurityException when system settings may
        // not be written, also ends in ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
