/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the
 * track, its asset folder and the sound type from the extras. copyTrack then writes the audio into
 * the shared folder and registers it in the media store, and the returned content Uri becomes the
 * system default for that type. Any IOException along the way turns the answer into the ERROR
 * broadcast. Either answer goes out through LocalBroadcastManager, so only receivers in this
 * process hear it.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.app.IntentService;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: the track is copied to
 * the shared folder for that kind of sound, added to the media store and set as the default.
 * Answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.";

    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /**
     * Holds a RingtoneManager TYPE_ constant. A missing extra means TYPE_RINGTONE.
     */
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() { super(SetRingtoneService.class.getSimpleName()); }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the error answer and changes only after both the copy and setting the default
        // succeed, so any IOException leaves ERROR.
        String result = BROADCAST_ERROR;
        try
        {
            Uri uri = copyTrack(item, folder, type);
            // The default is the media store row's content Uri, not a file path.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = BROADCAST_RINGTONE_SET;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent(result);
        // Sent in category DEFAULT, which the receivers' filters also list.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Copies the asset (folder/uri), or the file or URL, into the shared folder of the sound type
     * and returns its media store row, flagged as that type of sound. From Android 10 on that
     * folder is written through the media store; before, as a file whose path the row records.
     */
    private Uri copyTrack(AudioItem item, String folder, int type) throws IOException
    {
        InputStream in;
        // An asset is read from the APK under the folder given in the intent. Any other uri is
        // opened with java.net.URL, whose handlers cover file and http(s) addresses.
        if (item.isAsset())
        {
            in = getAssets().open(item.assetPath(folder));
        }
        else
        {
            in = new URL(item.uri).openStream();
        }
        // The outer finally closes the input on every path, including the IOException thrown when
        // the media store refuses the row.
        try
        {
            // TYPE_NOTIFICATION picks the notifications folder and TYPE_ALARM the alarms folder.
            // Every other type falls back to the ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file keeps the last path segment of the item's uri, so an item "a/talk.mp3" is
            // saved as "talk.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
            // Exactly one of the three flags is true, and it matches the folder chosen above.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            File file = null;
            // From Android 10 (Q), the row gives a display name and a relative folder, and the
            // media store creates the file. Before that, the app creates the folder and the file
            // itself, and the row only records the absolute path in DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            }
            else
            {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is not needed, since it is also false for a folder that
                // already exists. A folder that could not be made surfaces as an IOException when
                // the file is opened.
                dir.mkdirs();
                file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert returns null when the provider refuses the row. Throwing here routes that
            // case to the ERROR broadcast.
            if (uri == null)
            {
                throw new IOException("the media store did not take " + name);
            }
            // Before Q the bytes go to the file the row points at. From Q on they go through the
            // provider into the file it created for the row.
            OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri);
            try
            {
                // Copies in 8 KB chunks until read returns -1. A read may fill fewer than 8192
                // bytes, so only the first n bytes of each chunk are written.
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                {
                    out.write(buffer, 0, n);
                }
            }
            finally
            {
                // The output is closed even when the copy throws. The input is closed by the outer
                // finally.
                out.close();
            }
            return uri;
        }
        finally
        {
            in.close();
        }
    }
}
