/*
 * Checks the web module fragment inside MainActivity through Robolectric's WebView shadow. It
 * covers what the fragment loads and with which headers, and how the progress bar, title and
 * options menu follow page events and history. It also covers where tapped links are sent,
 * downloads and file choosing, the script bridge, ads with page-view logging, and restoring state
 * on recreation. Page events are raised by calling the installed WebViewClient and WebChromeClient
 * directly, since the shadow loads nothing itself. Drawer row 0 opens a module that loads a URL,
 * and row 1 opens one that loads inline HTML.
 */
package com.wellaren.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdView;
import com.ladybug.News.Sky.R;
import com.wellaren.AppTestBase;
import com.wellaren.activity.ExoMediaPlayerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.MediaPlayerActivity;
import com.wellaren.activity.WebActionActivity;
import com.wellaren.activity.WebBrowserActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class WebFragmentTest extends AppTestBase {
    /**
     * The URL loaded by row 0's module; follow() reports it as the page that has just finished.
     */
    private static final String LINK = "https://www.example.com/";
    private MainActivity activity;
    private WebView web;

    /**
     * Row 0 is already shown at launch, so it is not chosen again; web is looked up after any
     * choice, since choosing a row can replace the view.
     */
    private void open(int position) {
        activity = startApp();
        if (position != 0) {
            choose(activity, position);
        }
        web = activity.findViewById(R.id.web);
    }

    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    private Menu menu() {
        // Idles first, so a menu invalidated by the last event has been rebuilt before it is read.
        idle();
        return shadowOf(activity).getOptionsMenu();
    }

    private boolean shown(int item) {
        return menu().findItem(item).isVisible();
    }

    /** Taps a link on a loaded page and gives the screen it started. */
    private Intent follow(String url) {
        // Each follow first reports LINK as finished, so the tap lands on a loaded page; returning
        // true from shouldOverrideUrlLoading means the fragment took the URL and the WebView will
        // not load it.
        client().onPageFinished(web, LINK);
        assertTrue(client().shouldOverrideUrlLoading(web, url));
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertView(String data, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    @Test
    public void linkLoadsWithAcceptLanguageAndHtmlAgainstBaseUrl() {
        Configuration config = app.getResources().getConfiguration();
        // With the locales fr-FR, en-US and de, the Accept-Language header lists them in order,
        // with q falling by 0.1 for each one after the first: fr-FR, then en-US;q=0.9, then
        // de;q=0.8.
        config.setLocales(new LocaleList(Locale.forLanguageTag("fr-FR"), Locale.US, Locale.GERMAN));
        app.getResources().updateConfiguration(config, null);
        open(0);
        assertEquals(LINK, shadowOf(web).getLastLoadedUrl());
        assertEquals("fr-FR,en-US;q=0.9,de;q=0.8", shadowOf(web).getLastAdditionalHttpHeaders().get("Accept-Language"));
        // Until a page reports a title, the action bar shows the module's name; onReceivedTitle
        // then replaces it.
        assertEquals("News Sky", activity.getSupportActionBar().getTitle());
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        ProgressBar progress = activity.findViewById(R.id.web_progress);
        // Progress 40 shows the bar at 40, and 100 hides it.
        chrome.onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());
        chrome.onReceivedTitle(web, "Example Domain");
        assertEquals("Example Domain", activity.getSupportActionBar().getTitle());

        choose(activity, 1);
        web = activity.findViewById(R.id.web);
        // Row 1's module loads HTML against a fixed base URL instead of a network URL, and the
        // HTML carries the module title as a heading.
        assertEquals("http://wellaren_base", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>News Sky</h1>"));
    }

    @Test
    public void menuFollowsHistoryAndLoadStateAndRefreshReloadsSourceAfterError() {
        open(0);
        assertTrue(shown(R.id.menu_refresh));
        // On a fresh page with no history only refresh shows; onPageStarted swaps it for cancel,
        // and onPageFinished hides cancel again.
        assertFalse(shown(R.id.menu_cancel) || shown(R.id.menu_backward) || shown(R.id.menu_forward));
        assertEquals(R.drawable.ic_refresh_black_24dp, shadowOf(menu().findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
        client().onPageStarted(web, LINK, null);
        assertTrue(shown(R.id.menu_cancel));
        assertFalse(shown(R.id.menu_refresh));
        client().onPageFinished(web, LINK);
        assertFalse(shown(R.id.menu_cancel));

        // Two history entries give a step back; the menu is invalidated by hand because pushing to
        // the shadow's history raises no page event.
        shadowOf(web).pushEntryToHistory(LINK);
        shadowOf(web).pushEntryToHistory(LINK + "next");
        activity.supportInvalidateOptionsMenu();
        assertTrue(shown(R.id.menu_backward));
        shadowOf(activity).clickMenuItem(R.id.menu_backward);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(shown(R.id.menu_forward));
        shadowOf(activity).clickMenuItem(R.id.menu_forward);
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // After a load error, the fragment shows its own error HTML. Refresh then loads the source
        // URL again with a new header map, and the reload() count stays at 1.
        client().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", LINK);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Page not found"));
        Map<String, String> firstLoad = shadowOf(web).getLastAdditionalHttpHeaders();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(LINK, shadowOf(web).getLastLoadedUrl());
        assertNotSame(firstLoad, shadowOf(web).getLastAdditionalHttpHeaders());

        // A dark theme switches the cancel icon to the holo dark drawable, and the inline module
        // on row 1 shows no refresh item.
        app.themeManager.theme.PrimaryBgColor = "DARK";
        activity.supportInvalidateOptionsMenu();
        assertEquals(R.drawable.holo_dark_navigation_cancel, shadowOf(menu().findItem(R.id.menu_cancel).getIcon()).getCreatedFromResId());
        choose(activity, 1);
        assertFalse(shown(R.id.menu_refresh));
    }

    @Test
    public void linksGoToTheAppsAndScreensThatHandleThem() {
        // Every start below must also work under the strict rule that a start from the application
        // context without a new-task flag throws.
        strictStarts();
        open(0);
        // Feed, share and store links become ACTION_VIEW intents with the URL unchanged.
        assertView("https://news.example.org/latest.rss", follow("https://news.example.org/latest.rss"));
        assertView("https://twitter.com/intent/tweet?url=x", follow("https://twitter.com/intent/tweet?url=x"));
        assertView("market://details?id=com.example", follow("market://details?id=com.example"));
        // The app's video-id scheme is rewritten to a vnd. view URL, and the id is also passed as
        // VIDEO_ID.
        Intent youtube = follow("wellaren.youtube:abc123");
        assertView("vnd.youtube:abc123", youtube);
        assertEquals("abc123", youtube.getStringExtra("VIDEO_ID"));
        assertEquals(Intent.ACTION_DIAL, follow("tel:123").getAction());
        // A wtai call link becomes a view of a tel: URL with the number after the semicolon.
        assertView("tel:555", follow("wtai://wp/mc;555"));
        assertEquals(Intent.ACTION_SENDTO, follow("mailto:team@example.com").getAction());
        // The app's video and audio schemes drop their prefix: video opens ExoMediaPlayerActivity
        // with the stream under URL, and audio opens MediaPlayerActivity after setting the media
        // player manager's source.
        Intent video = follow("wellaren.video:https://cdn.example.org/v.mp4");
        assertEquals(ExoMediaPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("https://cdn.example.org/v.mp4", video.getStringExtra("URL"));
        assertEquals(MediaPlayerActivity.class.getName(), follow("wellaren.audio:https://cdn.example.org/a.mp3").getComponent().getClassName());
        assertEquals("https://cdn.example.org/a.mp3", app.mediaPlayerManager.source);
        // A link on the inline base host keeps its path but loses the host, which gives an http
        // URL with an empty host in the URL extra.
        assertEquals("http:///about", follow("http://wellaren_base/about").getStringExtra("URL"));
        assertView("market://search?q=pname:com.example.scanner", follow("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        client().onPageFinished(web, LINK);
        assertFalse(client().shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing"));
        // A plain https link to a media file goes to WebActionActivity with the URL, while a page
        // link goes to WebBrowserActivity.
        Intent media = follow("https://cdn.example.org/clip.mp4");
        assertEquals(WebActionActivity.class.getName(), media.getComponent().getClassName());
        assertEquals("https://cdn.example.org/clip.mp4", media.getStringExtra("URL"));
        assertEquals(WebBrowserActivity.class.getName(), follow("https://example.org/page.html").getComponent().getClassName());
    }

    @Test
    public void downloadsNeedPermissionAndFollowWifiPreference() {
        open(0);
        // Without storage permission, a download link only requests WRITE_EXTERNAL_STORAGE with
        // request code 123 and queues nothing, which is why the later count is 2.
        follow("https://files.example.org/asked.pdf");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(123, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        follow("https://files.example.org/report.pdf");
        // The Wi-Fi-only preference is set after the first granted download. Request 0 therefore
        // allows Wi-Fi and mobile, while request 1, from the WebView's download listener, allows
        // Wi-Fi only; both are saved under the URL's file name in the app's external Downloads
        // folder.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("wifi_only_download", true).commit();
        shadowOf(web).getDownloadListener().onDownloadStart("https://files.example.org/data.zip", "agent", null, "application/zip", 10);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(2, shadowOf(manager).getRequestCount());
        File folder = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        DownloadManager.Request link = shadowOf(manager).getRequest(0);
        assertEquals(Uri.fromFile(new File(folder, "report.pdf")), shadowOf(link).getDestination());
        assertEquals(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE, shadowOf(link).getAllowedNetworkTypes());
        // Roaming is turned off for the download started from a link.
        assertFalse(shadowOf(link).getAllowedOverRoaming());
        DownloadManager.Request page = shadowOf(manager).getRequest(1);
        assertEquals(Uri.fromFile(new File(folder, "data.zip")), shadowOf(page).getDestination());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(page).getAllowedNetworkTypes());
        assertEquals("Downloading: data.zip", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileChooserHandsBackPickedFileOrNull() {
        open(0);
        AtomicReference<Uri[]> received = new AtomicReference<Uri[]>();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Uri file = Uri.fromFile(new File("/sdcard/photo.jpg"));
        // received::set is the file-path callback: a RESULT_OK pick hands back a one-element
        // array, and a cancel hands back null.
        chrome.onShowFileChooser(web, received::set, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, received.get());
        chrome.onShowFileChooser(web, received::set, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received.get());
    }

    @Test
    public void scriptBridgeShowsToastAndGivesTheme() {
        open(0);
        // The bridge is registered with the page under the script name WellaRen.
        WebFragment.JsBridge bridge = (WebFragment.JsBridge) shadowOf(web).getJavascriptInterface("WellaRen");
        bridge.showToast("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        // The default light theme reads as LIGHT through the bridge.
        assertEquals("LIGHT", bridge.getDisplayTheme());
    }

    @Test
    public void moduleWithAdsShowsBannerAndRecordsPageView() {
        open(0);
        // Row 0's module shows no ad and logs no page view; row 1's module puts an AdView in the
        // toolbar slot and logs one Tracker entry.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.admob_web_toolbar)).getChildCount());
        assertTrue(ShadowLog.getLogsForTag("Tracker").isEmpty());
        choose(activity, 1);
        assertTrue(((ViewGroup) activity.findViewById(R.id.admob_web_toolbar)).getChildAt(0) instanceof AdView);
        assertEquals("page view: Web", ShadowLog.getLogsForTag("Tracker").get(0).msg);
    }

    @Test
    public void recreationRestoresPageAndHistoryWithoutNewLoad() {
        // Recreation must restore the WebView's back-forward list from saved state: the new
        // WebView can go back, sits on the second entry, and has made no load with extra headers.
        ActivityController<MainActivity> controller = launch();
        web = controller.get().findViewById(R.id.web);
        shadowOf(web).pushEntryToHistory(LINK);
        shadowOf(web).pushEntryToHistory(LINK + "next");
        controller.recreate();
        WebView restored = controller.get().findViewById(R.id.web);
        assertTrue(restored != web && restored.canGoBack());
        assertEquals(LINK + "next", restored.copyBackForwardList().getCurrentItem().getUrl());
        assertNull(shadowOf(restored).getLastAdditionalHttpHeaders());
    }
}
