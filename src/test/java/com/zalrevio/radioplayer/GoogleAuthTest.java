/*
 * Drives Google sign-in and Drive browsing through the page bridge. answerSignIn asks the bridge
 * to sign in, checks that it launched the GoogleSignIn intent and replies with a fixed account.
 * One test walks sign-in from a cancel through success to sign-out. The other serves a temporary
 * folder tree from a local DriveServer, sets drive.root.url to that server's address, and checks
 * which names each bridge call sends to the page, including an error and silence after sign-out.
 */
package com.zalrevio.radioplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeMap;

import drive.DriveServer;

public class GoogleAuthTest extends AppTest {
    private HttpServer server;

    private void answerSignIn(int resultCode) {
        bridge.SignIn();
        ShadowActivity.IntentForResult launched = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, launched.intent.getAction());
        // The result extras carry the account the sign-in flow returns.
        shadowOf(activity).receiveResult(launched.intent, resultCode, new Intent()
                .putExtra(GoogleSignIn.EXTRA_EMAIL, "ann@example.com")
                .putExtra(GoogleSignIn.EXTRA_NAME, "Ann")
                .putExtra(GoogleSignIn.EXTRA_PHOTO, "https://example.com/ann.png"));
        // Result handling may be posted to the main looper, so it is drained before any assertion.
        idle();
    }

    @Test
    public void signInAnswersFromAccountUntilSignOut() throws Exception {
        // Called off the main thread, the way the bridge is called from the page.
        assertFalse(offMain(bridge::IsSignedIn));
        answerSignIn(Activity.RESULT_CANCELED);
        // A cancelled sign-in must neither notify the page nor store an account.
        assertFalse(Page.calls.toString().contains("updateSigninStatus"));
        assertEquals("", bridge.GetEMail());

        answerSignIn(Activity.RESULT_OK);
        assertEquals("updateSigninStatus('true');", pageCall("updateSigninStatus"));
        assertEquals("ann@example.com", bridge.GetEMail());
        assertEquals("Ann", bridge.GetUserName());
        assertEquals("https://example.com/ann.png", bridge.GetImageUrl());
        assertTrue(bridge.GetTokenID().contains("ann@example.com"));
        assertNotNull(bridge.GetAccessToken());
        assertTrue(offMain(bridge::IsSignedIn));
        // Already signed in, so SignIn launches no second sign-in screen.
        bridge.SignIn();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        bridge.SignOut();
        assertEquals("", bridge.GetTokenID());
        assertEquals("", bridge.GetEMail());
        assertFalse(offMain(bridge::IsSignedIn));
    }

    private static String sent(String prefix) throws InterruptedException {
        // Clearing first ensures the match comes from the call just made, because pageCall returns
        // the earliest recorded match.
        Page.calls.clear();
        String call = pageCall(prefix);
        assertNotNull(prefix, call);
        return call;
    }

    /** The ids of the files in the call, by name. */
    private static TreeMap<String, String> ids(String call) throws Exception {
        // A TreeMap keyed by name, so names lists them sorted, for example "Jazz Live Rock".
        JSONArray files = new JSONObject(decoded(call)).getJSONArray("files");
        TreeMap<String, String> ids = new TreeMap<>();
        for (int i = 0; i < files.length(); i++)
            ids.put(files.getJSONObject(i).getString("name"), files.getJSONObject(i).getString("id"));
        return ids;
    }

    private static String names(String call) throws Exception {
        return String.join(" ", ids(call).keySet());
    }

    @Test
    public void driveFoldersReachPage() throws Exception {
        File root = Files.createTempDirectory("drive").toFile();
        // The tree: the top level holds folders Rock and Jazz and file top.mp3; Rock holds a.mp3,
        // b.ogg and folder Live; Live holds c.mp3.
        new File(root, "Rock/Live").mkdirs();
        new File(root, "Jazz").mkdirs();
        for (String file : new String[]{"top.mp3", "Rock/a.mp3", "Rock/b.ogg", "Rock/Live/c.mp3"})
            Files.write(new File(root, file).toPath(), new byte[]{1});
        server = DriveServer.start(root);
        // The server listens on a free port, and the URL carries that port.
        System.setProperty("drive.root.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");

        Page.calls.clear();
        answerSignIn(Activity.RESULT_OK);
        // Right after sign-in the page gets every folder at any depth, Live included, and no
        // files.
        assertEquals("Jazz Live Rock", names(pageCall("FolderNames_Android(")));

        bridge.LoadRootFolder("root", "cb");
        String rootCall = sent("LoadRootFolder_Android(");
        // The callback name "cb" comes back as the last argument.
        assertTrue(rootCall.endsWith("','cb');"));
        // The top-level listing mixes folders and files but nothing nested.
        assertEquals("Jazz Rock top.mp3", names(rootCall));
        String rock = ids(rootCall).get("Rock");

        bridge.LoadFolderFiles(rock, "cb");
        String filesCall = sent("LoadFolderFiles_Android(");
        // Only Rock's own files: folder Live and the nested c.mp3 are left out.
        assertEquals("a.mp3 b.ogg", names(filesCall));
        // ReadFolder is expected to return the same base64 payload that LoadFolderFiles sends.
        assertEquals(filesCall.split("'")[1], offMain(() -> bridge.ReadFolder(rock)));

        bridge.SaveFolderTree(rock);
        // The tree is Rock plus its descendant folder Live, with no files.
        assertEquals("Live Rock", names(sent("SaveFolderTree_Android(")));

        bridge.LoadFolderFiles("unknown", "cb");
        // An unknown id reaches the page as a ShowError call that carries Drive's message.
        assertTrue(sent("ShowError(").contains("File not found: unknown."));

        Page.calls.clear();
        bridge.SaveFolderTree("favorite_songs");
        bridge.SignOut();
        bridge.LoadRootFolder("root", "cb");
        bridge.FolderNames();
        // None of the four calls above may reach the page; the pause gives background work time to
        // finish before the final drain.
        Thread.sleep(300);
        idle();
        assertEquals("[]", Page.calls.toString());
    }

    @After
    public void stopServer() {
        // Cleared so later tests don't use this test's server address.
        System.clearProperty("drive.root.url");
        if (server != null)
            server.stop(0);
    }
}
