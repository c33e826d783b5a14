/*
 * Wraps Google Sign-In and a Drive client for the activity, and relays Drive folder data to the
 * embedded web page as JavaScript calls. State is shared through lastSignInAcc, client, id_token
 * and mDriveServiceHelper. IsSignedIn, SignIn or a completed sign-in activity must run first so
 * that client and the Drive helper exist, and the folder methods quietly do nothing until the
 * helper is set. Folder results arrive as strings and are Base64-encoded before they go into a
 * JavaScript call. Failures go to the page's ShowError with the message quoted as a JSON string.
 */
package com.zalrevio.radioplayer;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

public class GoogleAuth  {
    private static final String TAG = "MainActivity";
    private final MainActivity main_activity;
    /**
     * Created in the constructor because AndroidX only allows registerForActivityResult before the
     * activity is started, so this object must be built while the activity is being created.
     */
    private final ActivityResultLauncher<Intent> signActivityResultLauncher;
    private GoogleSignInAccount lastSignInAcc;
    private GoogleSignInClient client;
    /**
     * Starts empty so GetToken_id returns "" before any sign-in, but IsSignedIn can later set it
     * to null when no cached account exists.
     */
    private String id_token="";
    public Drive googleDriveService;
    private DriveServiceHelper mDriveServiceHelper;

    public GoogleAuth(MainActivity _main_activity) {
        main_activity = _main_activity;
        signActivityResultLauncher = main_activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // A cancelled or failed sign-in is ignored here, so updateSigninStatus is
                        // not called and the page gets no status for it.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent signInIntent= result.getData();
                            handleSignInResult(signInIntent);
                        }
                    }
                });
    }

    /**
     * Shared by every getClient call, so silent and interactive sign-in ask for the same three
     * Drive scopes, the email and an ID token. Requesting the ID token is what lets getIdToken
     * return a value after success.
     */
    GoogleSignInOptions signInOptions= new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestScopes(new Scope("https://www.googleapis.com/auth/drive.readonly"))
            .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
            .requestScopes(new Scope("https://www.googleapis.com/auth/drive.metadata.readonly"))
            .requestEmail()
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .build();

    /**
     * Returns true only when a cached account exists and silent sign-in yields a non-empty ID
     * token. The Drive helper is still rebuilt when silent sign-in fails. Because
     * SignInWithLastAccount blocks with Tasks.await, this must not run on the main thread.
     */
    public boolean IsSignedIn() throws InterruptedException {
        lastSignInAcc = GoogleSignIn.getLastSignedInAccount(main_activity);
        client = GoogleSignIn.getClient(main_activity, signInOptions);
        String _id_token = null;
        if(lastSignInAcc!=null) {
                try {
                    _id_token = SignInWithLastAccount();
                } catch (ExecutionException | InterruptedException e) {
                    // On failure _id_token stays null, so the method reports false rather than
                    // throwing.
                    e.printStackTrace();
                }
                googleDriveService = getGoogleDrive(lastSignInAcc);
                mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
        }
        id_token=_id_token;
        return (lastSignInAcc!=null && _id_token != null && !_id_token.isEmpty());
    }

    /**
     * Needs client to be set first, which IsSignedIn does. The listener stores the token on the
     * activity's thread, while the await returns the same account to the caller. A failed task
     * surfaces from Tasks.await as ExecutionException.
     */
    public String SignInWithLastAccount() throws ExecutionException, InterruptedException {
        Task<GoogleSignInAccount> task = client.silentSignIn()
                .addOnCompleteListener(main_activity, t -> {
                    try{
                        GoogleSignInAccount result = t.getResult(ApiException.class);
                        id_token=result.getIdToken();
                    }catch (ApiException e){
                        Log.w(TAG, "handleSignInResult:error",e);
                    }
                });
        GoogleSignInAccount acc = Tasks.await(task);
        return acc.getIdToken();
    }

    /**
     * With no cached account this launches the interactive flow, whose result arrives later in
     * handleSignInResult. With a cached account it only rebuilds the Drive helper, and it neither
     * refreshes id_token nor notifies the page.
     */
    public void SignIn() {
        lastSignInAcc = GoogleSignIn.getLastSignedInAccount(main_activity);
        client=GoogleSignIn.getClient(main_activity,signInOptions);
        if (lastSignInAcc==null) {
            openSignActivityForResult();
        }else {
            googleDriveService = getGoogleDrive(lastSignInAcc);
            mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
        }
    }

    public void openSignActivityForResult(){
        Intent signInIntent = client.getSignInIntent();
        signActivityResultLauncher.launch(signInIntent);
    }

    /**
     * Reads the cached account again on each call, so the result follows sign-out. Returns "" when
     * no account is cached.
     */
    public String GetEmail(){
        lastSignInAcc = GoogleSignIn.getLastSignedInAccount(main_activity);
        if(lastSignInAcc!=null)
            return lastSignInAcc.getEmail();
        else
            return "";
    }

    public String GetUserName(){
        lastSignInAcc = GoogleSignIn.getLastSignedInAccount(main_activity);
        if(lastSignInAcc!=null)
            return lastSignInAcc.getDisplayName().toString();
        else
            return "";
    }

    public String GetImageUrl(){
        lastSignInAcc = GoogleSignIn.getLastSignedInAccount(main_activity);
        if(lastSignInAcc!=null) {
            Uri photoUrl = lastSignInAcc.getPhotoUrl();
            // An account may have no profile photo, and that case also yields "".
            return photoUrl != null ? photoUrl.toString() : "";
        }
        else
            return "";
    }


    public String GetToken_id(){
        return id_token;
    }

    /**
     * Needs an earlier call to have set lastSignInAcc. GoogleAuthUtil.getToken expects the
     * "oauth2:" prefix followed by space-separated scopes. It makes a blocking network call, so it
     * must be kept off the main thread.
     */
    public String GetAccess_Token() throws GoogleAuthException, IOException {
        String token = GoogleAuthUtil.getToken(main_activity, Objects.requireNonNull(lastSignInAcc.getAccount()),
                "oauth2:https://www.googleapis.com/auth/drive.file https://www.googleapis.com/auth/drive.readonly https://www.googleapis.com/auth/drive.metadata.readonly");
        // drop the cached token so the next request fetches a fresh one
        GoogleAuthUtil.clearToken(main_activity,token);
        return token;
    }

    /**
     * Builds a client if none exists, so sign-out works even when no sign-in method ran in this
     * session. Only the Drive helper and the token are reset here.
     */
    public void SignOut(){
        if(client==null)
            client=GoogleSignIn.getClient(main_activity,signInOptions);
        mDriveServiceHelper=null;
        client.signOut();
        id_token="";
    }

    private Drive getGoogleDrive(GoogleSignInAccount acc) {
        // The credential asks only for drive.file, a narrower scope than the sign-in request.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(main_activity, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        credential.setSelectedAccount(acc.getAccount());
        return new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential).setApplicationName(main_activity.getString(R.string.app_name))
                .setRootUrl(System.getProperty("drive.root.url", Drive.DEFAULT_ROOT_URL)).build();
    }

    private void updateSigninStatus(){
        if (lastSignInAcc!=null) {
            // Passes the status to the page as the string 'true' or 'false', not as a JavaScript
            // boolean.
            MainActivity.webView.loadUrl("javascript:updateSigninStatus('true');");
        }else{
            MainActivity.webView.loadUrl("javascript:updateSigninStatus('false');");
        }
    }

    /**
     * Order matters on success: the Drive helper must exist before FolderNames, which would
     * otherwise return at once. The token and page status are updated after it. On failure the
     * page gets whatever lastSignInAcc holds, which is null when SignIn launched this flow.
     */
    private void handleSignInResult(Intent data) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(googleSignInAccount -> {
                    lastSignInAcc = googleSignInAccount;
                    googleDriveService = getGoogleDrive(lastSignInAcc);
                    mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
                    FolderNames();
                    id_token=lastSignInAcc.getIdToken();
                    updateSigninStatus();
                })
                .addOnFailureListener(e -> {
                    updateSigninStatus();
                    Log.e(TAG, "Unable to sign in.", e);
                });
    }


    /**
     * Does nothing until signed in, and sends nothing when the folder string is null.
     */
    public void LoadRootFolder(String folder_id,String callbackName) {
        if (mDriveServiceHelper == null) {
            return;
        }

        mDriveServiceHelper.GetRootFolderAsString(folder_id)
                .addOnSuccessListener(root_folder -> {
                    if (root_folder != null) {
                        // NO_WRAP keeps newlines out of the encoded text, and the Base64 alphabet
                        // has no quotes, so it sits safely in the single-quoted argument. For
                        // example, "ab" becomes "YWI=". callbackName is inserted as-is, so it must
                        // contain no quote.
                        String file_encoded = Base64.encodeToString(root_folder.getBytes(), Base64.NO_WRAP);
                        MainActivity.webView.loadUrl("javascript:LoadRootFolder_Android('" + file_encoded  + "','" + callbackName + "');");
                    }
                })
                .addOnFailureListener(exception -> {
                    // String.valueOf turns a missing message into "null", and JSONObject.quote
                    // adds the surrounding double quotes and escapes the text.
                    MainActivity.webView.loadUrl("javascript:ShowError(" + JSONObject.quote(String.valueOf(exception.getMessage())) + " );");
                });
    }

    /**
     * Unlike the other loaders, this blocks and returns the Base64 text to the caller instead of
     * calling the page. It returns null when not signed in. If the task fails, the ShowError
     * listener is queued and Tasks.await throws ExecutionException.
     */
    public String ReadFolder(String folder_id) throws ExecutionException, InterruptedException {
        if (mDriveServiceHelper == null) {
            return null;
        }

        String files_string = Tasks.await(mDriveServiceHelper.GetFolderFilesAsString(folder_id)
                .addOnSuccessListener(files -> {
                })
                .addOnFailureListener(exception -> {
                    MainActivity.webView.loadUrl("javascript:ShowError(" + JSONObject.quote(String.valueOf(exception.getMessage())) + " );");
                }));
        return Base64.encodeToString(files_string.getBytes(), Base64.NO_WRAP);
    }

    public void LoadFolderFiles(String folder_id,String callbackName) {
        if (mDriveServiceHelper == null) {
            return;
        }

        mDriveServiceHelper.GetFolderFilesAsString(folder_id)
                .addOnSuccessListener(files -> {
                    if (files != null) {
                        String files_encoded = Base64.encodeToString(files.getBytes(), Base64.NO_WRAP);
                        MainActivity.webView.loadUrl("javascript:LoadFolderFiles_Android('" + files_encoded + "','" + callbackName + "');");
                    }
                })
                .addOnFailureListener(exception -> {
                    MainActivity.webView.loadUrl("javascript:ShowError(" + JSONObject.quote(String.valueOf(exception.getMessage())) + " );");
                });
    }

    public void SaveFolderTree(String folder_id) {
        // The folder id "favorite_songs" is skipped. folder_id must be non-null because compareTo
        // is called on it.
        if (mDriveServiceHelper == null || folder_id.compareTo("favorite_songs")==0) {
            return;
        }
        mDriveServiceHelper.GetFolderMetadataAsString(folder_id)
                .addOnSuccessListener(files -> {
                    if (files != null) {
                        String files_encoded = Base64.encodeToString(files.getBytes(), Base64.NO_WRAP);
                        // This page call takes no callback name, unlike LoadRootFolder and
                        // LoadFolderFiles.
                        MainActivity.webView.loadUrl("javascript:SaveFolderTree_Android('" + files_encoded + "' );");
                    }
                })
                .addOnFailureListener(exception -> {
                    MainActivity.webView.loadUrl("javascript:ShowError(" + JSONObject.quote(String.valueOf(exception.getMessage())) + " );");
                });
    }

    /**
     * Also runs right after an interactive sign-in succeeds, so the page gets folder names without
     * asking for them.
     */
    public void FolderNames(){
        if (mDriveServiceHelper == null) {
            return;
        }
        mDriveServiceHelper.GetFolderNamesAsString()
                .addOnSuccessListener(names -> {
                    if (names != null) {
                        String names_encoded = Base64.encodeToString(names.getBytes(), Base64.NO_WRAP);
                        MainActivity.webView.loadUrl("javascript:FolderNames_Android('" + names_encoded + "' );");
                    }
                })
                .addOnFailureListener(exception -> {
                    MainActivity.webView.loadUrl("javascript:ShowError(" + JSONObject.quote(String.valueOf(exception.getMessage())) + " );");
                });
    }

}//end class
