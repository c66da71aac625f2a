/*
 * Hosts one module's web content in a WebView, loaded either from a URL or from inline HTML, and
 * decides where every link the page opens should go. onCreate looks up the module's Web and Module
 * records, onViewCreated configures the WebView, wires PageWebViewClient, WebChromeHandler, a
 * download listener and the JsBridge, then restores saved state or loads the content.
 * PageWebViewClient routes app-specific schemes, phone, mail, store and intent links, media and
 * downloadable files to activities, the DownloadManager or external apps, and keeps only in-flight
 * redirects inside the WebView. The shared pageLoaded and redirecting flags, set by the client
 * callbacks, drive whether the options menu shows cancel or refresh. File-chooser callbacks are
 * stored by WebChromeHandler and completed in onActivityResult under request code 1.
 */
package com.wellaren.web;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.wellaren.activity.ExoMediaPlayerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.MediaPlayerActivity;
import com.wellaren.activity.WebActionActivity;
import com.wellaren.activity.WebBrowserActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.core.ThemeManager;
import com.wellaren.data.Module;
import com.wellaren.data.Web;
import com.wellaren.helper.AdHelper;
import com.wellaren.helper.LocaleHeaders;
import com.wellaren.util.FileUtils;
import com.wellaren.util.MimeUtils;
import com.ladybug.News.Sky.R;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * The host activity must be an AppCompatActivity for action-bar access, and onResume further casts
 * it to MainActivity. The fragment needs a "ModuleId" long argument before onCreate runs.
 */
public final class WebFragment extends Fragment {

    /**
     * Application-wide services (data manager, theme, preferences, download helper, media player,
     * tracker), fetched in onCreate and used by every callback below.
     */
    private ApplicationContext appContext;
    private WebView webView;
    /**
     * Base URL for inline HTML; relative links in that HTML resolve under this prefix, which
     * shouldOverrideUrlLoading and onPageStarted recognise.
     */
    private String baseUrl = "http://wellaren_base";
    private ProgressBar progressBar;
    private Long moduleId;
    private Module module;
    private Web web;
    /**
     * Set when onReceivedError swaps in the error page, so the refresh action reloads the module's
     * own content instead of reloading the error page.
     */
    private boolean hasError;
    /**
     * Pending file-upload callback from the openFileChooser overloads; completed and cleared in
     * onActivityResult.
     */
    private ValueCallback<Uri> filePathCallback;
    /**
     * Pending multi-file callback from onShowFileChooser; completed and cleared in
     * onActivityResult alongside filePathCallback.
     */
    private ValueCallback<Uri[]> filePathCallbackLollipop;
    /**
     * Last URL handled by shouldOverrideUrlLoading; a second request for the same URL in a row is
     * swallowed, and onResume clears it so the same link works again after returning.
     */
    private String lastUrl;
    /**
     * pageLoaded is false between a navigation start and its finish; redirecting marks a
     * navigation requested before the previous one finished. Both feed onPrepareOptionsMenu.
     */
    boolean pageLoaded = true, redirecting = false;
    private ViewGroup adContainer;

    private AdHelper adHelper;

    /**
     * Object exposed to page scripts under the name "WellaRen"; only its annotated methods are
     * callable from JavaScript.
     */
    public final class JsBridge {
        Context context;

        /**
         * The context is only used to show toasts, so the hosting activity passed in onViewCreated
         * is enough.
         */
        JsBridge(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public String getDisplayTheme() {
            return appContext.themeManager.theme.PrimaryBgColor;
        }
    }

    /**
     * Routes every navigation the page starts. Returning true means the WebView does not load the
     * URL itself; returning false lets it load in place.
     */
    final class PageWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // A new request arriving while the previous page has not finished is treated as a
            // redirect; onPageFinished clears the flag again.
            if (!pageLoaded) {
                redirecting = true;
            }

            pageLoaded = false;

            // This loading placeholder is consumed and never shown in the WebView.
            if (url.endsWith("simple-loading.html")) {
                return true;
            }

            // Feed links are handed to whatever app handles the URL instead of being rendered as
            // raw XML.
            if (url.endsWith("/latest.rss")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }

            // Comment-service and share links leave the WebView and open in an external app.
            if (url.contains("//redirect.disqus.com") || url.startsWith("https://www.facebook.com/sharer.php") || url.startsWith("https://twitter.com/intent/tweet?url=")
                    || url.equals("http://disqus.com/") || url.equals("http://disqus.com/account/") || url.startsWith("http://docs.disqus.com/kb")) {
                String linkUrl = url;
                if (linkUrl.startsWith("//")) {
                    linkUrl = "http:" + url;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                startActivity(intent);
                return true;
            }

            // Duplicate check: tapping the same link twice in a row returns true the second time
            // and nothing is launched.
            if (url == null) {
                return false;
            } else if (lastUrl != null && lastUrl.equals(url)) {
                return true;
            } else {
                lastUrl = url;
            }

            try {

                // Store links go straight to the store app.
                if (url != null &&
                        url.startsWith("market://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                try {
                    // The length check requires a non-empty id; "wellaren.youtube:abc" yields
                    // videoId "abc", launched as "vnd.youtube:abc" with the id also in the
                    // VIDEO_ID extra.
                    if (url.startsWith("wellaren.youtube:") && url.length() > "wellaren.youtube:".length()) {

                        final String videoId = url.substring("wellaren.youtube:".length());
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("vnd.youtube:" + videoId));
                        intent.putExtra("VIDEO_ID", videoId);
                        startActivity(intent);

                        return true;
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }


                try {
                    if (url.startsWith("wellaren.video:")) {
                        final String videoUrl = url.replace("wellaren.video:", "");
                        try {
                            Intent videoIntent = new Intent(appContext, ExoMediaPlayerActivity.class);
                            videoIntent.putExtra("URL", videoUrl);
                            startActivity(videoIntent);
                            return true;
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                            // Even when the player cannot start, true is returned so the WebView
                            // never tries to load the custom scheme.
                            return true;
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
                try {
                    if (url.startsWith("wellaren.audio:")) {
                        // The stripped URL is passed both as source and as the second setSource
                        // argument, and the player is put in audio mode before MediaPlayerActivity
                        // opens to play it.
                        final String audioUrl = url.replace("wellaren.audio:", "");
                        try {
                            appContext.mediaPlayerManager.setSource(audioUrl, audioUrl);
                            appContext.mediaPlayerManager.setVideo(false);
                            Intent intent = new Intent(getActivity(), MediaPlayerActivity.class);
                            startActivity(intent);
                            return true;
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                            return true;
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }

                try {
                    if (url.startsWith("http://wellaren_base")) {
                        Intent intent = new Intent(getActivity(),
                                WebBrowserActivity.class);
                        intent.putExtra("URL", url.replace("http://wellaren_base", "http://"));
                        getActivity().startActivity(intent);
                        return true;
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
                try {
                    if (url.startsWith("wtai://wp/") && url.startsWith("wtai://wp/mc;")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("tel:" + url.substring(13)));
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                    return false;
                }
                try {
                    if (url.startsWith("tel:")) {
                        // ACTION_DIAL opens the dialer with the number filled in rather than
                        // placing the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                    return false;
                }

                // about: pages are left for the WebView to load.
                if (url.startsWith("about:")) {
                    return false;
                }

                if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                // Redirects that arrive before the page finishes are loaded in place with the
                // Accept-Language header, so a redirect chain stays in this WebView instead of
                // spawning browser activities.
                if (redirecting) {
                    try {
                        Map<String, String> extraHeaders = new HashMap<String, String>();

                        extraHeaders.put("Accept-Language", LocaleHeaders.getAcceptLanguage(appContext));

                        view.loadUrl(url, extraHeaders);
                        return true;
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }

                // Non-http(s) schemes are parsed as intent URIs; an unparseable URI returns false
                // so the WebView handles it.
                if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                    Intent intent;
                    try {
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException ex) {
                        Log.w("Browser", "Bad URI " + url + ": " + ex.getMessage());
                        return false;
                    }
                    try {
                        // When no activity can handle the intent but it names a package, the store
                        // is searched for that package instead.
                        if (appContext.getPackageManager().resolveActivity(intent, 0) == null) {
                            String packagename = intent.getPackage();
                            if (packagename != null) {
                                intent = new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("market://search?q=pname:"
                                                + packagename));
                                intent
                                        .addCategory(Intent.CATEGORY_BROWSABLE);
                                startActivity(intent);
                                return true;
                            }
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                        return false;
                    }
                    // The intent is restricted to browsable targets with no explicit component or
                    // selector, so the page's URI cannot direct it at a specific app component.
                    if (intent != null) {
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        // Web content must not pick the target through a selector
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            intent.setSelector(null);
                        }
                    }
                    try {
                        // startActivityIfNeeded with request code -1 expects no result; if it
                        // returns false or throws ActivityNotFoundException, control drops to the
                        // generic ACTION_VIEW fallback below.
                        if (getActivity().startActivityIfNeeded(intent, -1)) {
                            return true;
                        }
                    } catch (ActivityNotFoundException ex) {
                        ErrorLogger.log(ex);
                    }
                } else {

                    // http(s) links always end in this branch and return true: media types open
                    // WebActionActivity, non-xhtml application types are downloaded, and
                    // everything else, including a null type, opens WebBrowserActivity.
                    final String mimetype = MimeUtils.getMimeType(url);

                    // Substring tests match any type containing the word, e.g. "video/mp4",
                    // "audio/mpeg" or "image/png".
                    if (mimetype != null && (mimetype.contains("video") || mimetype.contains("audio") || mimetype.contains("image"))) {
                        Intent intent = new Intent(getActivity(), WebActionActivity.class);
                        intent.putExtra("URL", url);
                        getActivity().startActivity(intent);
                    } else if (mimetype != null && mimetype.contains("application") && !mimetype.contains("xhtml") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

                        String perm = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                        String[] perms = {perm};
                        boolean permGranted = pub.devrel.easypermissions.b_2.a(getActivity(), perms);
                        // When permGranted is false nothing is downloaded; the call with request
                        // code 123 runs instead and the user must tap the link again.
                        if (permGranted) {
                            // Create a new download request.
                            appContext.downloadHelper.createDownloadFolder();
                            DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                            // The file name is derived from the URL and MIME type and reused as
                            // destination, notification title and toast text.
                            final String filename = appContext.downloadHelper.getFileName(null, url, mimetype);

                            request.setDestinationUri(appContext.downloadHelper.getFileUri(filename));

                            // Completion notifications need API 11; older versions only show the
                            // running notification.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            } else {
                                request.setShowRunningNotification(true);
                            }

                            // The Wi-Fi-only preference limits the download to Wi-Fi; otherwise
                            // mobile data is also allowed, but never while roaming.
                            if (appContext.preferences.isWifiOnlyDownload()) {
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                            } else {
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                            }

                            request.setAllowedOverRoaming(false);
                            request.setTitle(filename);
                            request.setDescription(url);
                            request.setMimeType(mimetype);
                            dm.enqueue(request);
                            Toast.makeText(appContext, getString(R.string.downloading) + ": " + filename, Toast.LENGTH_LONG).show();
                        } else {
                            // Ask the user for permission
                            pub.devrel.easypermissions.b_2.a(getActivity(), 123, perms);
                        }
                    } else {
                        Intent intent = new Intent(getActivity(), WebBrowserActivity.class);
                        intent.putExtra("URL", url);
                        getActivity().startActivity(intent);
                    }
                    return true;
                }

                // Fall back to any app that can view the URL
                try {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setData(Uri.parse(url));

                    getActivity().startActivity(viewIntent);
                    return true;

                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                try {

                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setData(Uri.parse(url));
                    getActivity().startActivity(viewIntent);
                    return true;
                } catch (Exception ex1) {
                    ErrorLogger.log(ex1);
                    return false;
                }

            }
            return false;
        }

        /**
         * Reloads the module's original content: a "Link" web loads its URL with the
         * Accept-Language header, any other type renders its HTML under baseUrl. Used after
         * comment sign-in and sign-out flows.
         */
        private void reloadPage(WebView view) {
            try {
                if (web.getType().equals("Link")) {

                    Map<String, String> extraHeaders = new HashMap<String, String>();

                    extraHeaders.put("Accept-Language", LocaleHeaders.getAcceptLanguage(appContext));

                    view.loadUrl(web.getData(), extraHeaders);
                } else {
                    view.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            Toast.makeText(appContext, description, Toast.LENGTH_SHORT).show();
            hasError = true;
            // The page text comes from string resources, so it follows the app language; the
            // inline CSS widens the box and enlarges fonts at 990px or wider.
            webView.loadDataWithBaseURL(baseUrl,
                    "<html><head>" +
                            "<meta charset=\"utf-8\">" +
                            " <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">" +
                            " <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
                            " <title>" + getString(R.string.page_not_found) + "</title>" +
                            " <style type=\"text/css\">" +
                            " body{padding-top:40px;background-color:#F7F7F7;" +
                            "-webkit-font-smoothing:antialiased;font-style:normal;font-family:sans-serif}" +
                            " .material404{background-color:#757575;box-shadow:0px 4px 6px rgba(187, 187, 187, 1);padding:25px;}" +
                            " .container{width:95%;vertical-align:middle;}" +
                            " div.material404 h1{color:#FFFFFF;font-size:1.75em;}" +
                            " div.material404 p{color:#FFFFFF;font-size:1.4em;}" +
                            " @media only screen and (min-width : 990px) { .container{width:80%;}div.material404 h1{color:#FFFFFF;font-size:3em;}div.material404 p{color:#FFFFFF;font-size:2.0em;} }" +
                            " </style>" +
                            " </head>" +
                            " <body>" +
                            " <center>" +
                            " <div class=\"container\">" +
                            " <center><div class=\"material404\"><h1>" + getString(R.string.page_not_found) + "</h1>" +
                            " <br />" +
                            " <p>" + getString(R.string.page_not_found_desc) + "<br></p></div></center>" +
                            " <br />" +
                            " </div>" +
                            " </center>" +
                            " </body>" +
                            " </html>", "text/html", "UTF-8", "");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoaded = false;
            if (getActivity() != null) {
                getActivity().supportInvalidateOptionsMenu();
            }
            // The base URL itself is the inline HTML being shown, so nothing more is done.
            if (url.equals("http://wellaren_base")) {
                return;
            } else if (url.startsWith("http://comment")) {
                reloadPage(view);
            } else if (url.startsWith("http://disqus.com/_ax/google/complete/") || url.startsWith("http://disqus.com/_ax/facebook/complete/")) {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A finished redirect does not count as loaded; only the final page sets pageLoaded.
            if (!redirecting) {
                pageLoaded = true;
            }

            // A true page finish updates the menu; a finish that ended a redirect just clears the
            // flag so the next finish can complete the load.
            if (pageLoaded && !redirecting) {
                if (getActivity() != null) {
                    getActivity().supportInvalidateOptionsMenu();
                }
            } else {
                redirecting = false;
            }

            // After comment sign-out all cookies are cleared, the content reloaded and history
            // dropped so back navigation cannot return to the signed-in pages.
            if (url.startsWith("http://disqus.com/logout")) {
                CookieManager.getInstance().removeAllCookie();
                reloadPage(view);
                webView.clearHistory();
            } else if (url.startsWith("http://disqus.com/next/login-success/") || url.startsWith("http://disqus.com/_ax/twitter/complete/")) {
                reloadPage(view);
                webView.clearHistory();
            }
        }
    }

    /**
     * Handles upload requests, loading progress and page titles for the WebView. It keeps its own
     * appContext taken from the activity passed in.
     */
    final class WebChromeHandler extends WebChromeClient {
        private AppCompatActivity activity;
        private ApplicationContext appContext;

        private ProgressBar progressView;
        private final FrameLayout.LayoutParams videoLayoutParams
                = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        public WebChromeHandler(AppCompatActivity activity) {
            this.activity = activity;
            this.appContext = (ApplicationContext) this.activity.getApplicationContext();
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            filePathCallback = uploadMsg;

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(
                    Intent.createChooser(i, "File Chooser"),
                    1);
        }

        /**
         * Same flow as the one-argument version; the accept type is ignored and any file type is
         * offered.
         */
        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {

            filePathCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(
                    Intent.createChooser(i, "File Chooser"),
                    1);

        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                    String acceptType, String capture) {
            filePathCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(
                    Intent.createChooser(i, "File Chooser"),
                    1);


        }

        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            filePathCallbackLollipop = filePathCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(
                    Intent.createChooser(i, "File Chooser"),
                    1);
            return true;
        }

        @Override
        public View getVideoLoadingProgressView() {
            // The progress view is created once and reused for every later video load.
            if (progressView == null) {
                progressView = new ProgressBar(appContext);
            }
            return progressView;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            if (progress < 100) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
            } else {
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(0);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            try {
                if (!TextUtils.isEmpty(title)) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = (ApplicationContext) getActivity()
                .getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        web = appContext.dataManager.getWeb(moduleId);
        module = appContext.dataManager.getModule(moduleId);
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        actionBar.setTitle(R.string.app_name);
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        return inflater.inflate(R.layout.web_toolbar, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            progressBar = (ProgressBar) view.findViewById(R.id.web_progress);
            progressBar.setMax(100);
            webView = (WebView) view.findViewById(R.id.web);

            // DOM storage exists from API 7, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
                webView.getSettings().setDomStorageEnabled(true);
            }

            webView.getSettings().setSaveFormData(false);
            webView.getSettings().setSavePassword(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            webView.getSettings().setUserAgentString(appContext.userAgent);
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
            webView.getSettings().setSupportMultipleWindows(false);
            webView.getSettings().setLoadWithOverviewMode(false);
            webView.getSettings().setGeolocationEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.getSettings().setDisplayZoomControls(false);
            }
            webView.getSettings().setUseWideViewPort(false);

            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            // Both clients must be set before the first load below so routing and progress apply
            // from the start.
            webView.setWebChromeClient(new WebChromeHandler((AppCompatActivity) getActivity()));
            webView.setWebViewClient(new PageWebViewClient());
            webView.setFocusableInTouchMode(true);
            webView.setFocusable(true);
            webView.setHorizontalScrollBarEnabled(false);
            // Touches request focus so form fields in the page can receive keyboard input;
            // returning false leaves the touch for the WebView to handle.
            webView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });
            webView.setDownloadListener(new DownloadListener() {
                // Server-side downloads follow the same steps as the MIME-type download in
                // shouldOverrideUrlLoading, using the type the WebView reports; below API 9 the
                // URL goes to an external viewer instead.
                @Override
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimeType, long contentLength) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        viewIntent.setData(Uri.parse(url));
                        startActivity(viewIntent);
                    } else {

                        String perm = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                        String[] perms = {perm};
                        boolean permGranted = pub.devrel.easypermissions.b_2.a(getActivity(), perms);

                        // When permGranted is false nothing is enqueued; the call with request
                        // code 123 runs instead.
                        if (permGranted) {
                            // Create a new download request.
                            appContext.downloadHelper.createDownloadFolder();
                            DownloadManager dm = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                            final String filename = appContext.downloadHelper.getFileName(null, url, mimeType);

                            request.setDestinationUri(appContext.downloadHelper.getFileUri(filename));

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            } else {
                                request.setShowRunningNotification(true);
                            }

                            if (appContext.preferences.isWifiOnlyDownload()) {
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                            } else {
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                            }

                            request.setAllowedOverRoaming(false);
                            request.setTitle(filename);
                            request.setDescription(url);
                            request.setMimeType(mimeType);
                            dm.enqueue(request);
                            Toast.makeText(appContext, getString(R.string.downloading) + ": " + filename, Toast.LENGTH_LONG).show();
                        } else {
                            // Ask the user for permission
                            pub.devrel.easypermissions.b_2.a(getActivity(), 123, perms);
                        }
                    }
                }
            });
            // The bridge is added only from API 17, where only @JavascriptInterface methods are
            // reachable. On API 11 to 16 no bridge is added and three built-in interface names are
            // removed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webView.addJavascriptInterface(new JsBridge(getActivity()), "WellaRen");
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.removeJavascriptInterface("searchBoxJavaBridge_");
                webView.removeJavascriptInterface("accessibility");
                webView.removeJavascriptInterface("accessibilityTraversal");
            }

            try {
                // CookieSyncManager.createInstance must run before getInstance is used for sync
                // below.
                CookieSyncManager.createInstance(getActivity());
                CookieManager cookieManager = CookieManager.getInstance();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Third-party cookies are allowed for this WebView; the setting only exists
                    // from API 21.
                    cookieManager.setAcceptThirdPartyCookies(webView, true);
                }
                CookieSyncManager.getInstance().sync();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }


            // Restored state comes from onSaveInstanceState; without it the module content is
            // loaded fresh and hasError reset.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                if (web.getType().equals("Link")) {

                    Map<String, String> extraHeaders = new HashMap<String, String>();

                    extraHeaders.put("Accept-Language", LocaleHeaders.getAcceptLanguage(appContext));

                    webView.loadUrl(web.getData(), extraHeaders);
                } else {
                    webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                }
                hasError = false;
            }


            // Ads and page tracking run only when this module's settings enable ads; the AdHelper
            // is created once and reused if the view is rebuilt.
            if (appContext.moduleSettings.getByGuid(module.getGuid()).IsShowAd) {
                adContainer = (ViewGroup) getView().findViewById(R.id.admob_web_toolbar);
                if (adHelper == null) {
                    adHelper = new AdHelper(getActivity());
                }
                adHelper.loadAd(adContainer);

                appContext.tracker.trackPage("Web");
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onPause();
            } else {
                try {
                    Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
                } catch (Exception e) {
                    com.google.b.a.a.a.a.a_2.a(e);
                }
            }
        }
    }

    @Override
    public void onResume() {
        lastUrl = null;
        if (webView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onResume();
            } else {
                try {
                    Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(webView, (Object[]) null);
                } catch (Exception e) {
                    com.google.b.a.a.a.a.a_2.a(e);
                }
            }
        }

        final ActionBar supportActionBar = ((MainActivity) getActivity()).getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setHomeButtonEnabled(true);

        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case R.id.menu_backward:
                webView.goBack();
                getActivity().supportInvalidateOptionsMenu();
                break;
            case R.id.menu_cancel:
                webView.stopLoading();
                getActivity().supportInvalidateOptionsMenu();
                break;
            case R.id.menu_forward:
                webView.goForward();
                getActivity().supportInvalidateOptionsMenu();
                break;
            case R.id.menu_refresh:
                // After an error, reload() would only reload the error page, so the original URL
                // or HTML is loaded again and the flag cleared.
                if (hasError) {
                    if (web.getType().equals("Link")) {

                        Map<String, String> extraHeaders = new HashMap<String, String>();

                        extraHeaders.put("Accept-Language", LocaleHeaders.getAcceptLanguage(appContext));

                        webView.loadUrl(web.getData(), extraHeaders);
                    } else {
                        webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                    }
                    hasError = false;
                } else {
                    // Without an error, a "Link" web uses the WebView's own reload while inline
                    // HTML is rendered again from the stored data.
                    if (web.getType().equals("Link")) {
                        webView.reload();
                    } else {
                        webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                    }
                }
                getActivity().supportInvalidateOptionsMenu();
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.web_fragment_option_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (webView != null && webView.canGoBack()) {
            menu.findItem(R.id.menu_backward).setVisible(true);
        } else {
            menu.findItem(R.id.menu_backward).setVisible(false);
        }

        if (webView != null && webView.canGoForward()) {
            menu.findItem(R.id.menu_forward).setVisible(true);
        } else {
            menu.findItem(R.id.menu_forward).setVisible(false);
        }

        if (pageLoaded && !redirecting) {
            menu.findItem(R.id.menu_cancel).setVisible(false);
            menu.findItem(R.id.menu_refresh).setVisible(true);

        } else {
            menu.findItem(R.id.menu_cancel).setVisible(true);
            menu.findItem(R.id.menu_refresh).setVisible(false);
        }

        final MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
        final MenuItem menuCancel = menu.findItem(R.id.menu_cancel);
        final MenuItem menuForward = menu.findItem(R.id.menu_forward);
        final MenuItem menuBackward = menu.findItem(R.id.menu_backward);

        // Icons follow the theme type: white or dark-holo for the DARK theme, black or light-holo
        // otherwise.
        if (appContext.themeManager.getThemeType() == ThemeManager.ThemeType.DARK) {
            menuRefresh.setIcon(R.drawable.ic_refresh_white_24dp);
            menuCancel.setIcon(R.drawable.holo_dark_navigation_cancel);
            menuForward.setIcon(R.drawable.holo_dark_navigation_forward);
            menuBackward.setIcon(R.drawable.holo_dark_navigation_back);
        } else {
            menuRefresh.setIcon(R.drawable.ic_refresh_black_24dp);
            menuCancel.setIcon(R.drawable.holo_light_navigation_cancel);
            menuForward.setIcon(R.drawable.holo_light_navigation_forward);
            menuBackward.setIcon(R.drawable.holo_light_navigation_back);
        }

        // This runs after the load-state logic: inline HTML never shows refresh, even once loaded.
        if (!web.getType().equals("Link")) {
            menuRefresh.setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        if (requestCode == 1) {
            if (null != filePathCallback) {
                Uri result = null;
                if (intent != null && resultCode == Activity.RESULT_OK) {
                    result = intent.getData();
                }
                if (result != null) {
                    // FileUtils.getPath resolves the content Uri to a filesystem path, which is
                    // wrapped as a file Uri for the page.
                    final String filePath = FileUtils.getPath(getActivity(), result);
                    Uri uri = Uri.fromFile(new File(filePath));
                    filePathCallback.onReceiveValue(uri);
                } else {
                    filePathCallback.onReceiveValue(null);
                }
            }

            if (null != filePathCallbackLollipop) {
                Uri result = null;
                if (intent != null && resultCode == Activity.RESULT_OK) {
                    result = intent.getData();
                }
                if (result != null) {
                    final String filePath = FileUtils.getPath(getActivity(), result);
                    Uri uri = Uri.fromFile(new File(filePath));
                    // The multi-file callback takes an array, so the single chosen file is wrapped
                    // in a one-element array.
                    filePathCallbackLollipop.onReceiveValue(new Uri[]{uri});
                } else {
                    filePathCallbackLollipop.onReceiveValue(null);
                }
            }

            // Clearing both callbacks ensures a later chooser result is not delivered to a stale
            // callback.
            filePathCallback = null;
            filePathCallbackLollipop = null;
        }
    }

}
