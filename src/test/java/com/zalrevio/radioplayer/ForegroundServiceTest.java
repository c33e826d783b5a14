/*
 * Checks the now-playing notification end to end. Bridge calls make MainActivity start
 * ForegroundService, Robolectric only records those starts, and deliver hands them to a service
 * built here. The tests cover the title, text and 145 by 145 logo for a data-URI icon and an asset
 * icon, the Play/Pause label following IsPlaying, the buttons' intents reaching the page as script
 * calls, and Close versus Back with background play on.
 */
package com.zalrevio.radioplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

public class ForegroundServiceTest extends AppTest {
    /**
     * Built when the test instance is constructed, before launch runs, so each test has a fresh
     * service.
     */
    private final ForegroundService service = Robolectric.buildService(ForegroundService.class).create().get();
    private final NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Hands the service what MainActivity started, as Android would. */
    private Notification deliver() {
        Intent intent;
        // Every recorded start is handed over in order, so the last one decides what the
        // notification shows.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            service.onStartCommand(intent, 0, 0);
        idle();
        // The notification most recently passed to startForeground.
        return shadowOf(service).getLastForegroundNotification();
    }

    private void assertShown(String title) {
        // Peeks without consuming, so deliver still hands this intent to the service.
        Bitmap logo = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getParcelableExtra("ico");
        assertEquals(145, logo.getWidth());
        assertEquals(145, logo.getHeight());
        Notification notification = deliver();
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Song", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.getLargeIcon());
    }

    @Test
    public void showNotificationPostsNowPlayingWithLogo() throws Exception {
        try (InputStream png = activity.getAssets().open("www/images/Radio4U.png")) {
            // The first icon arrives as a data URI of the asset's bytes and the second as a plain
            // asset file name; both are expected to produce the same size of logo.
            bridge.ShowNotification("Jazz FM", "Song", "data:image/png;base64," + Base64.encodeToString(png.readAllBytes(), Base64.NO_WRAP));
        }
        assertShown("Jazz FM");
        bridge.ShowNotification("Rock FM", "Song", "Radio4U.png");
        assertShown("Rock FM");

        bridge.ShowNotification(null, null, null);
        deliver();
        assertEquals("DoPlayOrPause();", Page.calls.get(Page.calls.size() - 1));
    }

    @Test
    public void playStateDrivesButtonsAndButtonsReachPage() {
        bridge.ShowNotification("Jazz FM", "Song", null);
        bridge.IsPlaying(true);
        // AutoPlay is expected to follow the last IsPlaying value.
        assertTrue(bridge.AutoPlay());
        Notification notification = deliver();
        // Index 1 is the Play/Pause button, labelled from the play state.
        assertEquals("Pause", notification.actions[1].title);
        bridge.IsPlaying(false);
        assertFalse(bridge.AutoPlay());
        assertEquals("Play", deliver().actions[1].title);

        Page.calls.clear();
        // Fires the first three buttons' saved intents into the service, as tapping them would;
        // Previous, Play/Pause and Next are expected to reach the page as GoPrevFavorite,
        // DoPlayOrPause and GoNextFavorite.
        for (int i = 0; i < 3; i++)
            service.onStartCommand(shadowOf(notification.actions[i].actionIntent).getSavedIntent(), 0, 0);
        assertEquals("[GoPrevFavorite();, DoPlayOrPause();, GoNextFavorite();]", Page.calls.toString());
    }

    @Test
    public void closeAppRemovesNotificationAndFinishes() {
        bridge.ShowNotification("Jazz FM", "Song", null);
        deliver();
        // The shadow manager's size counts the notifications currently posted.
        assertEquals(1, shadowOf(manager).size());
        bridge.CloseApp();
        deliver();
        assertEquals(0, shadowOf(manager).size());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(activity.isFinishing());
        // Running the rest of the lifecycle lets the activity send its closing calls; StopPlayer
        // and AcceptExit must both appear.
        controller.pause().stop().destroy();
        assertTrue(Page.calls.containsAll(java.util.List.of("StopPlayer();", "AcceptExit();")));
    }

    @Test
    public void backWithPlayInBackgroundKeepsNotification() {
        bridge.ShowNotification("Jazz FM", "Song", null);
        // With background play on, the service's closeApp returns early.
        bridge.PlayInBackground(true);
        deliver();
        back();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Even after the activity is destroyed and its starts are delivered, the notification
        // stays up and the service has not stopped itself.
        deliver();
        assertEquals(1, shadowOf(manager).size());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }
}
