/*
 * Hosts one WebView that runs the bundled HTML app and connects it to Android in both directions.
 * The page calls the methods of WebAppInterface, which is exposed as "Android", to report its page
 * numbers, playback state and colours, and to ask for notifications, sign-in actions and the
 * device's music list. Java calls named page functions through CallJSMethod. Notification work
 * goes to ForegroundService as intents whose action strings pick the operation. Most state,
 * including the WebView itself, lives in static fields, so it outlives a recreated activity and
 * lets static helpers reach the page without an activity instance.
 */
package com.zalrevio.radioplayer;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class MainActivity extends AppCompatActivity {

    /**
     * Written by the page through IsPlaying and read back through AutoPlay. Being static, it keeps
     * its value across activity instances within the process.
     */
    public static boolean _isPlaying=false;
    /**
     * Survives activity recreation: onCreate reuses it whenever it is non-null. CallJSMethod
     * checks it for null, so static calls made before the first onCreate do nothing.
     */
    public static WebView webView;
    /**
     * While true, RefreshNotification, AddNotification and closeNotification return without
     * sending anything to the service.
     */
    public static boolean _IsOnClose;
    public static boolean _OldNotificationStyle;
    public static boolean _CloseApp;
    private ImageView imageView;
    private MediaSessionCompat mediaSession;
    public static boolean _PlayInBackground;
    /**
     * Raised and lowered by the page. While it is above zero, the back key only steps back through
     * the WebView history.
     */
    public static int _externalPageCount;
    /**
     * Compared with _mainPageNum by onKeyDown and onBackPressed to tell whether the page is
     * showing its main screen.
     */
    public static int _pagenum;
    public static int _mainPageNum;
    public static boolean _sideNavEnabled = true;
    /**
     * Holds the last colour the page asked for, so onCreate can apply it again. The empty default
     * means no colour is applied.
     */
    public static String _StatusBarColor = "";
    /**
     * Captured in onCreate. SetStatusColor and OpenFileSelector use it, so both need onCreate to
     * have run first.
     */
    public static Window _window;
    private static AudioManager audio_manager;

    /**
     * Resets only the two close flags. Page numbers, the counters and the WebView keep their
     * values across instances.
     */
    public static  void ClearAllStaticValues(){
        _CloseApp=false;
        _IsOnClose=false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Done first, so a close flag left by an earlier instance cannot block the notification
        // intents sent later in this method.
        ClearAllStaticValues();

        _window = getWindow();
        // Re-applies the colour stored by an earlier instance. On a first launch the string is
        // empty and nothing changes.
        SetStatusColor(_StatusBarColor);

        // Any ACTION_MAIN broadcast closes this activity. The receiver is unregistered again in
        // onDestroy.
        registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_MAIN));

        // Reuse the already loaded WebView when the activity is recreated
        if(webView!=null){
            // A view can have only one parent. The destroyed activity's layout may still hold the
            // WebView, and setContentView would then throw IllegalStateException.
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            setContentView(webView);
            // The bridge and the client are inner-class objects bound to their outer activity, so
            // they are registered again to point at this instance.
            webView.addJavascriptInterface(new WebAppInterface(this),"Android");
            webView.setWebViewClient(new myWebViewClient());
            // The early return skips loading index.html, so the running page and its audio carry
            // on; the page only gets its OpenDataBase() call.
            RefreshNotification();
            CallJSMethod("OpenDataBase();");
            return;
        }

        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        imageView = findViewById(R.id.imageView1);

        webView.addJavascriptInterface(new WebAppInterface(this),"Android");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webView.requestFocusFromTouch();
        webView.setWebChromeClient(new WebChromeClient());

        // On API 23 and above this asks for dark status-bar icons on a light background.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            webView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);


        // Kept hidden until onPageFinished shows it and hides imageView, so the image covers the
        // screen while the page loads.
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new myWebViewClient());

        // Both helpers are static and are created only on this first-load path; later instances
        // reuse them.
        _googleAuth = new GoogleAuth(this);
        audio_manager = new AudioManager(this);

        webView.loadUrl("file:///android_asset/www/index.html");

    }

    /**
     * Asks the service to redraw its notification with action.refresh, unless a close is in
     * progress.
     */
    private void RefreshNotification(){
        if(_IsOnClose)
            return;
        Intent intent = new Intent(this, ForegroundService.class);
        intent.setAction("action.refresh");
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // On Lollipop and above, finishAndRemoveTask also removes the task from the recents
            // list; older versions only finish.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finish();
            }
        }
    };

    /**
     * Set by OpenFileSelector when read permission is missing, and consumed once by
     * onRequestPermissionsResult.
     */
    private boolean _openFileSelectorOnGrant;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The file selector waits for the answer to its storage request, then lists the music
        if (_openFileSelectorOnGrant && grantResults.length > 0) {
            _openFileSelectorOnGrant = false;
            // The live permission state is checked instead of grantResults, because the write
            // request uses the same request code 1 and the answer may belong to it.
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                new WebAppInterface(this).OpenFileSelector();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the WebView cache, including its disk files, on every pause.
        if(webView!=null)
            webView.clearCache(true);
    }

    @Override
    public void onLowMemory() {
        Log.d("TAG_MEMORY", "Memory is Low");
        super.onLowMemory();
    }
    @Override
    protected void onDestroy() {
        // Order matters here: the flag is set, the page's AcceptExit() runs while the WebView is
        // still attached, then the service gets action.closeapp, and the receiver is released
        // before the activity goes away.
        _CloseApp=true;
        CallJSMethod("AcceptExit();");
    	closeNotification();
    	unregisterReceiver(broadcastReceiver);
    	super.onDestroy();
    }

    /**
     * An empty string skips the update. Color.parseColor accepts forms such as "#1E88E5" or
     * "#801E88E5" and throws IllegalArgumentException on anything it cannot read. Both bars get
     * the same colour.
     */
    public void SetStatusColor(String color){
        if(!"".equals(color) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            _window.setStatusBarColor(Color.parseColor(color));
            _window.setNavigationBarColor(Color.parseColor(color));
        }
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW. startActivity throws
     * ActivityNotFoundException if no app does.
     */
    private void OpenNewPage(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * These static controls forward to page functions through CallJSMethod, so they can be called
     * without an activity instance and do nothing before the WebView exists.
     */
    public static void PausePlayer(){
        CallJSMethod("StopPlayer();");
    }

    public static void PlayOrPause(){
        CallJSMethod("DoPlayOrPause();");
    }

    public static void GoPrev(){
        CallJSMethod("GoPrevFavorite();");
    }

    public static void GoNext(){
        CallJSMethod("GoNextFavorite();");
    }

    public void AddNotification(String _radioName,String song,String logoUrl){
        if(_IsOnClose)
            return;
        Intent intent = new Intent(this, ForegroundService.class);
        // bm stays null when there is no logo or decoding fails, and the null is still put into
        // the intent.
        Bitmap bm=null;
        intent.putExtra("radioname", _radioName);
        intent.putExtra("song", song);

        boolean isLocalFile = false;
        boolean isAssetFile = false;
        String base64="";
        String logoPath = "www/images/Radio4U.png";
        // An exact match on this radio name always uses the default bundled logo and ignores
        // logoUrl.
        if(_radioName!= null && _radioName.compareTo("Radio 4U")==0) {
            logoPath ="www/images/Radio4U.png";
            isAssetFile=true;
        }
        else if(logoUrl!=null){
            // A URL containing the app's package name is treated as a file path on the device and
            // opened through the content resolver as a file Uri.
            if(logoUrl.contains("com.zalrevio.radioplayer")) {
                isLocalFile = true;
                logoPath=logoUrl;
            }
            else if(logoUrl.startsWith("data:image")) {
                // Only the text after the first comma, the Base64 payload, is decoded.
                base64 = logoUrl.split(",")[1];
                logoPath = logoUrl;
            }
            else if(logoUrl.contains("/") && !logoUrl.contains("./images") && !logoUrl.startsWith("file:///android_asset/") && !logoUrl.startsWith("blob"))
                logoPath = logoUrl;
            else {
                // A blob URL that contains a slash matches neither branch, so it keeps the default
                // asset path while being flagged as an asset.
                if(!logoUrl.contains("/"))
                    logoPath = "www/images/" + logoUrl;
                else if(!logoUrl.startsWith("blob"))
                    logoPath = "www" + logoUrl.replace("./","/").replace("file:///android_asset/www","");
                isAssetFile=true;
            }
        }
        else
            logoPath = null;

        // Called only from ShowNotification, so it runs on the JavaScript bridge thread rather
        // than the UI thread; that includes the remote URL fetch.
        if(logoPath!=null) {
            try {
                if(!base64.isEmpty()) {
                        byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
                        bm = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                }
                else {
                    if (isLocalFile)
                        try (InputStream in = getApplicationContext().getContentResolver().openInputStream(Uri.fromFile(new File(logoPath)))) { bm = BitmapFactory.decodeStream(in); }
                    else {
                        if (isAssetFile)
                            try (InputStream in = getAssets().open(logoPath)) { bm = BitmapFactory.decodeStream(in); }
                        else
                            try (InputStream in = new URL(logoPath).openStream()) { bm = BitmapFactory.decodeStream(in); }
                    }
                }
                // decodeStream returns null on unreadable data. Any bitmap is stretched to 145 by
                // 145 pixels, whatever its aspect ratio.
                if (bm != null)
                    bm = Bitmap.createScaledBitmap(bm, 145, 145, true);
            } catch (IOException e) {
                e.getMessage();
            }
        }
        intent.putExtra("ico",bm);

        // When all three values are null, the page wants only a play/pause toggle, so
        // action.playorpause is sent instead of action.startforeground.
        if(_radioName==null && song==null && logoPath==null)
            intent.setAction("action.playorpause");
        else
            intent.setAction("action.startforeground");
        startService(intent);
    }

    /**
     * Tells the service to close with action.closeapp, unless a close is already in progress.
     */
    private void closeNotification() {
        if(_IsOnClose)
            return;
        Intent intent = new Intent(this, ForegroundService.class);
        intent.setAction("action.closeapp");
        startService(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With a WebView present, the back key is always consumed and GoPrevPage() always runs. If
        // external pages are open, the WebView also goes back a step. On the main page, or with
        // the side nav disabled, it goes back and then onBackPressed runs. Example: page 3, main
        // 0, side nav on, no external pages: only GoPrevPage() runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(webView!=null) {
                if(_externalPageCount>0)
                    webView.goBack();
                else if(_pagenum== _mainPageNum || !_sideNavEnabled)
                {
                    webView.goBack();
                    onBackPressed();
                }
                CallJSMethod("GoPrevPage();");
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed(){
        // Super is never called. Off the main page nothing happens. On the main page, background
        // play finishes the activity; otherwise the page is asked to show its exit dialog.
        if(_pagenum!= _mainPageNum)
            return;
        else if(_PlayInBackground){
            finish();
        }
        else
            CallJSMethod("ShowAndroidExitDialog();");
    }

    /**
     * Shows one dialog whose OK button cancels it. AlertDialog.show must run on the UI thread.
     */
    public class MessageBox{
        private AlertDialog dialog;

        void show(String caption,String message){
            dialog=new AlertDialog.Builder(MainActivity.this)
                    .setTitle(caption)
                    .setMessage(message)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .show();
        }
    }

    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void ShowNotification(String radioName,String song,String logo){
            AddNotification(radioName,song,logo);
        }

        @JavascriptInterface
        public void onChangePage(final int pagenum) {
            // Page numbers are written on the UI thread, where onKeyDown and onBackPressed read
            // them.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _pagenum=pagenum;
                }
            });
        }

        @JavascriptInterface
        public void SetMainPage(final int pagenum) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _mainPageNum=pagenum;
                }
            });
        }

        @JavascriptInterface
        public void SetStatusBarColor(final String color){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The colour is applied first and then stored, so onCreate can apply it again
                    // after recreation.
                    SetStatusColor(color);
                    _StatusBarColor=color;
                }
            });
        }

        @JavascriptInterface
        public void SetNavigationBarColor(final String color){
        }

        @JavascriptInterface
        public void IsPlaying(boolean autoplay) {
            // Not posted to the UI thread. The flag is set and the refresh intent is sent straight
            // from the bridge thread.
            _isPlaying = autoplay;
            RefreshNotification();
        }

        @JavascriptInterface
        public boolean AutoPlay() {
            return _isPlaying;
        }

        @JavascriptInterface
        public void PlayInBackground(final boolean playInBack) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _PlayInBackground = playInBack;
                }
            });
        }

        @JavascriptInterface
        public void ChangeNotificationToOldStyle(final boolean isOld) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _OldNotificationStyle = isOld;
                }
            });
        }

        @JavascriptInterface
        public void OpenExternalPage(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The page must pair each OpenExternalPage with one CloseExternalPage, or the
                    // back key keeps stepping WebView history.
                    _externalPageCount++;
                }
            });
        }

        @JavascriptInterface
        public void CloseExternalPage(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _externalPageCount--;
                }
            });
        }

        @JavascriptInterface
        public void OpenSearchPage(String url){
            // The URL opens in an external app, not in this WebView.
            OpenNewPage(url);
        }

        @JavascriptInterface
        public void SideNavEnabled(final boolean isEnabled){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _sideNavEnabled=isEnabled;
                }
            });
        }

        @JavascriptInterface
        public void SignIn(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // These sign-in and folder calls to the static helper are posted to the UI
                    // thread.
                    _googleAuth.SignIn();
                }
            });
        }

        @JavascriptInterface
        public void SignOut() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _googleAuth.SignOut();
                }
            });
        }

        @JavascriptInterface
        public void LoadRootFolder(final String needfilter,final String msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _googleAuth.LoadRootFolder(needfilter,msg);
                }
            });
        }

        @JavascriptInterface
        public void CheckReadWriteStoragePermission() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CheckReadWriteStoragePermissionInternal();
                }
            });
        }

        private void CheckReadWriteStoragePermissionInternal() {
            // Below API 23 permissions come with installation, so nothing is requested. Otherwise
            // each missing permission is requested separately with code 1, and the answer arrives
            // later in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                }
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }
        }

        @JavascriptInterface
        public void OpenFileSelector() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CheckReadWriteStoragePermissionInternal();
                    // Without read permission, the flag is set and the method returns.
                    // onRequestPermissionsResult calls OpenFileSelector again once the permission
                    // is granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        _openFileSelectorOnGrant = true;
                        return;
                    }
                    List<AudioModel> audioList = audio_manager.getAllAudioFromDevice(_window.getContext());
                    // The JSON is Base64-encoded with NO_WRAP, so its quotes and any newlines
                    // cannot break the single-quoted JavaScript literal: Base64 uses only letters,
                    // digits, "+", "/" and "=". The page must decode it.
                    String songList = Base64.encodeToString(new Gson().toJson(audioList).getBytes(), Base64.NO_WRAP);
                    webView.loadUrl("javascript:LoadMusicFiles_Android('" + songList + "','');");
                }
            });
        }

        @JavascriptInterface
        public void CloseApp(){
            // With the flag cleared, the next back press on the main page shows the exit dialog
            // instead of finishing.
            _PlayInBackground = false;
            closeNotification();
        }

        @JavascriptInterface
        public int GetAndroidVersion(){
            return Build.VERSION.SDK_INT;
        }

        @JavascriptInterface
        public boolean IsSignedIn() throws ExecutionException, InterruptedException {
            return _googleAuth.IsSignedIn();
        }

        @JavascriptInterface
        public void LoadFolderFiles(String folderId,String msg) {
            _googleAuth.LoadFolderFiles(folderId,msg);
        }

        @JavascriptInterface
        public void FolderNames() {
            _googleAuth.FolderNames();
        }

        @JavascriptInterface
        public void AcceptExit(){
            // Marks the close and finishes; onDestroy then runs its close sequence.
            _CloseApp=true;
            finish();
        }

        @JavascriptInterface
        public String GetTokenID() {
            return _googleAuth.GetToken_id();
        }

        @JavascriptInterface
        public String GetEMail() {
            return _googleAuth.GetEmail();
        }

        @JavascriptInterface
        public String GetUserName() {
            return _googleAuth.GetUserName();
        }

        @JavascriptInterface
        public String GetImageUrl() {
            return _googleAuth.GetImageUrl();
        }

        @JavascriptInterface
        public String GetAccessToken() {
            // If fetching the token throws either exception, the stack trace is printed and null
            // is returned to the page.
            String accessToken = null;
            try {
                accessToken =_googleAuth.GetAccess_Token();
            } catch (GoogleAuthException | IOException e) {
                e.printStackTrace();
            }
            return accessToken;
        }

        @JavascriptInterface
        public void DownloadFolder(String folderId) {
            try {
                _googleAuth.GetAccess_Token();
            } catch (GoogleAuthException | IOException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public String ReadFolder(String foldername) throws ExecutionException, InterruptedException {
            return _googleAuth.ReadFolder(foldername);
        }

        @JavascriptInterface
        public void SaveFolderTree(String email) {
            _googleAuth.SaveFolderTree(email);
        }

    }

    /**
     * The result of evaluateJavascript is ignored. Before KitKat, a javascript: URL is used
     * instead. Callers in this class make the call from the UI thread.
     */
    private static void CallJSMethod(String method){
        if (webView==null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webView.evaluateJavascript(method,null);
        else
            webView.loadUrl("javascript:"+method);
    }

    /**
     * Created in the first onCreate with that activity and reused by later instances.
     */
    private static GoogleAuth _googleAuth;

    private class myWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // URLs with this prefix open a share chooser limited to one app package, and the load
            // is consumed.
            if(url.startsWith("viber")){
                startViber();
                return true;
            }

            // Format: mailto:!subject:!body or mailto:!address
            if(url.startsWith("mailto:!"))
            {
                try{
                    // "mailto:!Hi%20there:!Text" splits into three parts and gives subject "Hi
                    // there" and body "Text". Two parts give one recipient. Any failure, such as
                    // no app for mailto, is swallowed and the URL is still consumed.
                    String[] alldata=url.split(":!");
                    Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"));
                    if(alldata.length==3){
                        intent.putExtra(Intent.EXTRA_SUBJECT, Uri.decode(alldata[1]));
                        intent.putExtra(Intent.EXTRA_TEXT, Uri.decode(alldata[2]));
                    }
                    else if(alldata.length==2){
                        intent.putExtra(Intent.EXTRA_EMAIL,new String[] { Uri.decode(alldata[1])});
                    }
                    startActivity(intent);
                }
                catch (Exception e){

                }
                return true;
            }

            // Only the app's own pages get the Android bridge; other sites open in the browser
            if(!url.startsWith("file:///android_asset/")){
                OpenNewPage(url);
                return true;
            }
            // The bundled page is loaded directly and true is returned, so navigation stays inside
            // this WebView.
            view.loadUrl(url);
            return true;
        }
        public void startViber (){
            Uri uri = Uri.parse("smsto:");
            Intent shareIntent = new Intent(Intent.ACTION_SENDTO, uri);
            shareIntent.setPackage("com.viber.voip");
            startActivity(Intent.createChooser(shareIntent, "Share"));
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            webView.setVisibility(View.VISIBLE);
            if(imageView!=null)
                imageView.setVisibility(View.GONE);
        }
    }
}
