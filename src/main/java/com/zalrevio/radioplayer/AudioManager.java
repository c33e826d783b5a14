/*
 * Queries the MediaStore for external audio flagged as music and turns each row into an AudioModel
 * holding path, title, album and artist, in the projection's column order.
 */
package com.zalrevio.radioplayer;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/** Lists the device's music from the MediaStore for the page's local music. */
public class AudioManager {

    public AudioManager(Context context) {
    }

    public List<AudioModel> getAllAudioFromDevice(final Context context) {
        List<AudioModel> audioList = new ArrayList<>();
        String[] projection = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST};
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
        // The resolver can return null; the caller then gets an empty list instead of an
        // exception.
        if (cursor == null)
            return audioList;
        while (cursor.moveToNext())
            audioList.add(new AudioModel(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
        cursor.close();
        return audioList;
    }
}
