/*
 * Keeps a foreground notification showing the station, song and icon, with Previous, Play/Pause,
 * Next and Close buttons whose PendingIntents start this same service with an action.
 * onStartCommand dispatches on that action: startforeground stores the details and shows them,
 * refresh redraws from the stored details, the playback buttons call static methods on
 * MainActivity, and close or closeapp stop the service. Play state is read from MainActivity's
 * static _isPlaying each time the notification is built. Unless _OldNotificationStyle is set, one
 * MediaSessionCompat is created on first show, reused afterwards and released in onDestroy.
 */
package com.zalrevio.radioplayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

/** The now-playing notification with its media controls; MainActivity starts it with the actions below. */
public class ForegroundService extends Service {
    private static final String CHANNEL_ID = "now_playing";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Last details from action.startforeground; action.refresh reuses them.
     */
    private String radioName;
    private String song;
    private Bitmap icon;
    /**
     * Set by the first startforeground; until then refresh does nothing, so no notification is
     * posted without details.
     */
    private boolean shown;
    private MediaSessionCompat mediaSession;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent becomes "" and a null action "null"; neither matches a case, so nothing
        // happens, and the switch never sees a null String, which would throw.
        switch (intent == null ? "" : String.valueOf(intent.getAction())) {
            case "action.startforeground":
                radioName = intent.getStringExtra("radioname");
                song = intent.getStringExtra("song");
                icon = intent.getParcelableExtra("ico");
                shown = true;
                // falls through: show it
            case "action.refresh":
                if (shown)
                    showNotification();
                break;
            case "action.playorpause":
                MainActivity.PlayOrPause();
                break;
            case "action.prev":
                MainActivity.GoPrev();
                break;
            case "action.next":
                MainActivity.GoNext();
                break;
            case "action.close":
                // Turning background play off first makes closeApp below go through; closeapp
                // alone leaves playback and the notification in place while background play is on.
                MainActivity._PlayInBackground = false;
                // falls through: close as CloseApp() does
            case "action.closeapp":
                closeApp();
                break;
        }
        // If the system kills the service, it is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    private PendingIntent button(String action) {
        Intent intent = new Intent(this, ForegroundService.class).setAction(action);
        // The action's hash serves as the request code, giving each button its own code;
        // FLAG_IMMUTABLE keeps the intent unchanged when it fires.
        return PendingIntent.getService(this, action.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private void showNotification() {
        // Channels exist only from Android O; creating the same id again keeps the existing
        // channel, so doing it on every show is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        // Read once so the button icon, its label and the session state agree.
        boolean playing = MainActivity._isPlaying;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(radioName)
                .setContentText(song)
                .setLargeIcon(icon)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(android.R.drawable.ic_media_previous, "Previous", button("action.prev"))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play", button("action.playorpause"))
                .addAction(android.R.drawable.ic_media_next, "Next", button("action.next"))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Close", button("action.close"));
        if (!MainActivity._OldNotificationStyle) {
            // Created on the first modern-style show and kept; later shows only update its
            // playback state.
            if (mediaSession == null) {
                mediaSession = new MediaSessionCompat(this, CHANNEL_ID);
                // System media controls are routed to the same MainActivity methods as the
                // buttons; onPlay and onPause both toggle, because PlayOrPause flips the current
                // state.
                mediaSession.setCallback(new MediaSessionCompat.Callback() {
                    @Override
                    public void onPlay() {
                        MainActivity.PlayOrPause();
                    }

                    @Override
                    public void onPause() {
                        MainActivity.PlayOrPause();
                    }

                    @Override
                    public void onSkipToPrevious() {
                        MainActivity.GoPrev();
                    }

                    @Override
                    public void onSkipToNext() {
                        MainActivity.GoNext();
                    }

                    @Override
                    public void onStop() {
                        MainActivity.PausePlayer();
                    }
                });
                mediaSession.setActive(true);
            }
            mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY
                            | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_STOP)
                    .setState(playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, 0, 1)
                    .build());
            // The compact view shows Previous, Play/Pause and Next (actions 0 to 2) and leaves
            // Close out.
            builder.setStyle(new MediaStyle().setMediaSession(mediaSession.getSessionToken()).setShowActionsInCompactView(0, 1, 2));
        }
        // Reusing NOTIFICATION_ID means each show replaces the one notification instead of adding
        // another.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private void closeApp() {
        // Left with PlayInBackground on: the music goes on and so does the notification.
        if (MainActivity._PlayInBackground)
            return;
        MainActivity._IsOnClose = true;
        MainActivity.PausePlayer();
        // true removes the notification; stopSelf then ends the service, and onDestroy releases
        // the session.
        stopForeground(true);
        stopSelf();
        // The ACTION_MAIN broadcast is limited to this app's package, so only its own receivers
        // get it.
        if (!MainActivity._CloseApp)
            sendBroadcast(new Intent(Intent.ACTION_MAIN).setPackage(getPackageName()));
    }

    @Override
    public void onDestroy() {
        if (mediaSession != null)
            mediaSession.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is only started.
        return null;
    }
}
