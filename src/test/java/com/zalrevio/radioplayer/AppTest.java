/*
 * Base class for Robolectric tests of MainActivity. Before each test it resets MainActivity's
 * static state, clears the recorded page calls, launches the activity through its lifecycle and
 * fetches the object registered as the page's "Android" JavaScript interface. The Page shadow
 * replaces WebView's loadUrl and evaluateJavascript so every script sent to the page lands in
 * Page.calls, which subclasses assert on. Helpers drain the main looper, poll for a page call that
 * arrives later, press Back, decode a base64 argument and run bridge calls off the main thread.
 */
package com.zalrevio.radioplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** Launches MainActivity as Android does and records every call that Android makes into the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.Page.class)
public abstract class AppTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    MainActivity.WebAppInterface bridge;

    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Static, so it gathers calls from every WebView and survives activity recreation; launch
         * clears it between tests.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            // With the prefix stripped, both routes record alike; for example
            // "javascript:GoPrevPage();" is stored as "GoPrevPage();".
            calls.add(url.replaceFirst("^javascript:", ""));
            // The super call keeps ShadowWebView's own records, such as getLastLoadedUrl, which
            // tests read.
            super.loadUrl(url);
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            calls.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Before
    public void launch() {
        // MainActivity keeps the WebView and these flags in statics that outlive an activity;
        // resetting them stops one test's state leaking into the next.
        MainActivity.webView = null;
        MainActivity._PlayInBackground = false;
        MainActivity._StatusBarColor = "";
        MainActivity._isPlaying = false;
        MainActivity._pagenum = MainActivity._mainPageNum = MainActivity._externalPageCount = 0;
        Page.calls.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The page's "Android" object is the bridge the tests call directly.
        bridge = (MainActivity.WebAppInterface) shadowOf(MainActivity.webView).getJavascriptInterface("Android");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the page is called with a call that starts with prefix. */
    static String pageCall(String prefix) throws InterruptedException {
        // Calls can arrive from background threads, so this polls up to 500 times with 10 ms
        // sleeps (about 5 s plus idling) and returns null on timeout. It returns the earliest
        // recorded match, not the newest.
        for (int i = 0; i < 500; i++) {
            idle();
            for (String call : Page.calls)
                if (call.startsWith(prefix))
                    return call;
            Thread.sleep(10);
        }
        return null;
    }

    void back() {
        // Clears the record and drains the looper before the key-down event; onKeyDown is called
        // directly, with no key-up.
        Page.calls.clear();
        idle();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The first argument of a page call, base64 decoded. */
    static String decoded(String call) {
        // Splitting on quotes puts the first quoted argument at index 1: "F('abc','cb');" splits
        // into "F(", "abc", "," and so on.
        return new String(Base64.decode(call.split("'")[1], Base64.DEFAULT));
    }

    /** As the bridge runs: on a thread of its own. */
    static <T> T offMain(Callable<T> call) throws Exception {
        // get blocks the test until the call finishes and rethrows any failure wrapped in an
        // ExecutionException.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }
}
