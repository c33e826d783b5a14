/*
 * Tests how MainActivity hosts the page. The first launch loads the bundled index.html behind a
 * splash that hides once the page finishes, and a recreated activity reuses the static WebView and
 * its bar colours. Back follows the page numbers the page reports, and links become intents or
 * in-page loads. Device music and storage permission go through the bridge, with Tracks as a fake
 * MediaStore provider whose two rows are checked in the JSON the page receives.
 */
package com.zalrevio.radioplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppTest {

    @Test
    public void launchShowsPageThenReusesWebViewOnRecreate() throws Exception {
        WebView webView = MainActivity.webView;
        ShadowWebView page = shadowOf(webView);
        assertEquals("file:///android_asset/www/index.html", page.getLastLoadedUrl());
        // Opening the asset fails if it is missing from the app's assets.
        activity.getAssets().open("www/index.html").close();
        View splash = activity.findViewById(R.id.imageView1);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // Robolectric's WebView renders nothing, so the test fires onPageFinished itself.
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(Build.VERSION.SDK_INT, bridge.GetAndroidVersion());

        bridge.SetStatusBarColor("#123456");
        controller.pause().stop().destroy();
        // The new activity is built after the old one is destroyed; the static WebView survives in
        // between.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(webView, MainActivity.webView);
        // The same WebView is placed again as the first child of the new content view.
        assertSame(webView, ((ViewGroup) again.findViewById(android.R.id.content)).getChildAt(0));
        // After recreation the page is told OpenDataBase().
        assertTrue(Page.calls.contains("OpenDataBase();"));
        // The colour set before recreation is applied again, to both the status bar and the
        // navigation bar.
        assertEquals(Color.parseColor("#123456"), again.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#123456"), again.getWindow().getNavigationBarColor());

        // The bridge and the client act on the new activity, not the destroyed one
        ((MainActivity.WebAppInterface) page.getJavascriptInterface("Android")).AcceptExit();
        assertTrue(again.isFinishing());
        page.getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:!ann@example.com");
        assertNotNull(shadowOf(again).getNextStartedActivity());
        // Must also act on the new activity's views without failing.
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
    }

    @Test
    public void backKeyFollowsPageState() {
        ShadowWebView page = shadowOf(MainActivity.webView);
        // Reporting canGoBack as true lets any goBack call be counted.
        page.setCanGoBack(true);
        // Main page 1 and current page 2: Back only sends GoPrevPage and leaves WebView history
        // alone.
        bridge.SetMainPage(1);
        bridge.onChangePage(2);
        back();
        assertEquals("[GoPrevPage();]", Page.calls.toString());
        assertEquals(0, page.getGoBackInvocations());

        // On the main page, Back is expected to send ShowAndroidExitDialog and GoPrevPage and to
        // step WebView history once.
        bridge.onChangePage(1);
        back();
        assertEquals("[ShowAndroidExitDialog();, GoPrevPage();]", Page.calls.toString());
        assertEquals(1, page.getGoBackInvocations());

        // With an external page open, Back steps WebView history instead and does not finish the
        // activity.
        bridge.onChangePage(3);
        bridge.OpenExternalPage();
        back();
        assertEquals(2, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        bridge.CloseExternalPage();
        bridge.onChangePage(1);
        // On the main page with background play on, Back finishes the activity instead of asking
        // the page.
        bridge.PlayInBackground(true);
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksOpenIntentsOrLoadInPage() {
        ShadowActivity shadow = shadowOf(activity);
        // A search page opens with ACTION_VIEW in another app, not in the WebView.
        bridge.OpenSearchPage("https://example.com/?q=jazz");
        Intent search = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals(Uri.parse("https://example.com/?q=jazz"), search.getData());

        WebView webView = MainActivity.webView;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // In this link form "!" separates the parts, and a subject and a body come back
        // percent-decoded into the mail intent; the link is handled here, not loaded.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:!Hello%20there:!A%20body"));
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertEquals("Hello there", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("A body", mail.getStringExtra(Intent.EXTRA_TEXT));

        // A link with a single part puts that part in the recipient list.
        client.shouldOverrideUrlLoading(webView, "mailto:!ann@example.com");
        assertArrayEquals(new String[]{"ann@example.com"}, shadow.getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL));

        // This scheme opens a chooser whose inner intent is pinned to one app's package.
        client.shouldOverrideUrlLoading(webView, "viber://forward?text=hi");
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("com.viber.voip", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getPackage());

        // Web links open in another app while the page stays on index.html.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/radio"));
        assertEquals(Uri.parse("https://example.com/radio"), shadow.getNextStartedActivity().getData());
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        // Asset URLs load inside the WebView and start no activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "file:///android_asset/www/index.html#music"));
        assertEquals("file:///android_asset/www/index.html#music", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadow.getNextStartedActivity());
    }

    /**
     * A fake provider for MediaStore's authority; it ignores the URI and selection and returns two
     * rows whose values assume the four-column projection AudioManager asks for.
     */
    public static class Tracks extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"/music/one.mp3", "One", "First", "Ann"});
            cursor.addRow(new Object[]{"/music/two.mp3", "Two", "First", "Bob"});
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private String musicSent() throws InterruptedException {
        Page.calls.clear();
        // The list arrives later, so pageCall polls for it; the call ending in "','');" means its
        // second argument is empty.
        bridge.OpenFileSelector();
        String call = pageCall("LoadMusicFiles_Android(");
        assertTrue(call.endsWith("','');"));
        return decoded(call);
    }

    @Test
    public void openFileSelectorSendsDeviceMusicOnceAllowed() throws Exception {
        Page.calls.clear();
        bridge.OpenFileSelector();
        idle();
        // Without storage permission nothing is sent to the page.
        assertEquals("[]", Page.calls.toString());
        shadowOf(activity).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Request code 1 with a grant is expected to send the list; with no provider registered
        // the query finds nothing, so the page gets an empty JSON array.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("[]", decoded(pageCall("LoadMusicFiles_Android(")));
        assertEquals("[]", musicSent());

        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Registers Tracks under MediaStore's authority so the next query reaches it.
        Robolectric.buildContentProvider(Tracks.class).create(info);
        String json = musicSent();
        // The JSON keys follow AudioModel's field names, path before title.
        assertTrue(json, json.contains("\"path\":\"/music/one.mp3\",\"title\":\"One\""));
        assertTrue(json, json.contains("\"path\":\"/music/two.mp3\",\"title\":\"Two\""));
    }

    @Test
    public void storagePermissionIsRequestedUntilGranted() {
        bridge.CheckReadWriteStoragePermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The first permission requested is WRITE_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(activity).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bridge.CheckReadWriteStoragePermission();
        // With both permissions granted, a second check requests nothing, so the last request is
        // still the same object.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }
}
