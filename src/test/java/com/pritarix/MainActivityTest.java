/*
 * Robolectric tests drive MainActivity through its WebView, its WebViewClient and the "AppRater"
 * preferences. Most tests first set up connectivity or preferences, then call start(). They then
 * invoke the client's callbacks directly and check what the shadows recorded: the last URL loaded,
 * the next started intent, the latest dialog or toast, and preference values. The webView and
 * client fields are null until start() runs, so every helper that touches them depends on it
 * having been called.
 */
package com.pritarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Asset URL the activity loads when offline or when a main-frame load fails;
     * assertErrorPageShown pairs it with a dark background color.
     */
    private static final String ERROR_PAGE = "file:///android_asset/error_page.html";

    /**
     * Set by start() and replaced on each call, so openDashboard called twice in one test checks a
     * fresh activity.
     */
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    /**
     * setupActivity runs the lifecycle through resume, so connectivity shadows and seeded
     * preferences must already be in place. The client is taken from the shadow because the
     * activity installs it on the WebView during that setup.
     */
    private void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = activity.findViewById(R.id.webView);
        client = shadowOf(webView).getWebViewClient();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Same preference file the activity's rating logic writes, read here to check launch counts
     * and opt-out flags.
     */
    private static SharedPreferences raterPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AppRater", Context.MODE_PRIVATE);
    }

    /**
     * Minimal request for the error callbacks; only the URL and the main-frame flag vary, which
     * are the two inputs the error handling is tested on.
     */
    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Checks both the URL and the #222222 background, so a page load alone without the color
     * change fails.
     */
    private void assertErrorPageShown() {
        assertEquals(ERROR_PAGE, shadowOf(webView).getLastLoadedUrl());
        assertEquals(Color.parseColor("#222222"), shadowOf(webView).getBackgroundColor());
    }

    @Test
    public void startOnline() {
        start();
        assertNotNull(activity.findViewById(R.id.loadingLayout));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(100, webView.getSettings().getTextZoom());
        assertEquals("https://app-host.example/app/a1_4/?aqc=aa", shadowOf(webView).getLastLoadedUrl());
        // Fresh preferences start at 0, so one launch leaves the count at exactly 1 and stamps a
        // first-launch time.
        assertEquals(1, raterPrefs().getLong("launch_count", 0));
        assertTrue(raterPrefs().getLong("date_firstlaunch", 0) > 0);
    }

    @Test
    public void startOfflineShowsErrorPage() throws Exception {
        // A null active network makes the activity treat the device as offline before it loads
        // anything.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        start();
        assertErrorPageShown();
        // Confirms the asset exists and is non-empty; open throws if the file is missing.
        try (InputStream page = activity.getAssets().open("error_page.html")) {
            assertTrue(page.read() != -1);
        }
    }

    @Test
    public void otherTransportCountsAsOffline() {
        ConnectivityManager cm = connectivity();
        NetworkCapabilities bluetooth = ShadowNetworkCapabilities.newInstance();
        // The active network reports only a Bluetooth transport, and the activity treats that as
        // offline, so it shows the error page.
        shadowOf(bluetooth).addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), bluetooth);
        start();
        assertErrorPageShown();
    }

    @Test
    public void baseUrlLinksAreRewrittenUnderAppUrl() {
        start();
        // A host link outside the app path is taken over and reloaded under it, for example
        // /bracket/7 becomes /app/a1_4/bracket/7.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://app-host.example/bracket/7"));
        assertEquals("https://app-host.example/app/a1_4/bracket/7", shadowOf(webView).getLastLoadedUrl());

        // A link already under the app path returns false so the WebView loads it itself; the
        // shadow records only loadUrl calls, so the last URL stays the rewritten one.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app-host.example/app/a1_4/bracket/8"));
        assertEquals("https://app-host.example/app/a1_4/bracket/7", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void outsideLinksOpenInAnotherAppOrStayInWebView() {
        start();
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/page"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/page", view.getDataString());

        // With activity checking on, startActivity throws when nothing resolves the intent, and
        // the client then returns false and keeps the link in the WebView.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://other.example/page"));
    }

    @Test
    public void shareOpensChooser() {
        start();
        assertTrue(client.shouldOverrideUrlLoading(webView,
                "app://share?bracketURL=https%3A%2F%2Fapp-host.example%2Fb%2F1&name=Finals"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Bracket!", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Bracket - Finals: https://app-host.example/b/1", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Bracket - Finals", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // Without a name parameter the text contains the literal "null", as the next assertion
        // shows.
        client.shouldOverrideUrlLoading(webView, "app://share?bracketURL=u");
        share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Bracket - null: u", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void restartRelaunchesAndOtherAppLinksDoNothing() {
        start();
        assertTrue(client.shouldOverrideUrlLoading(webView, "app://restart"));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The restart intent targets MainActivity again and carries CLEAR_TOP.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        assertTrue(client.shouldOverrideUrlLoading(webView, "app://other"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loadingOverlayCoversThenFadesOut() {
        start();
        View overlay = activity.findViewById(R.id.loadingLayout);
        client.onPageFinished(webView, activity.InitURL);
        // 750 ms of idle time is enough for the fade after onPageFinished to reach alpha 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        assertEquals(0f, overlay.getAlpha(), 0f);

        client.onPageStarted(webView, activity.InitURL, null);
        // A new page start brings the overlay back to full opacity within 10 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(1f, overlay.getAlpha(), 0f);
    }

    @Test
    public void loadErrorsFromBaseUrlShowErrorPage() {
        start();
        // Errors from other hosts, or from sub-resources under the app URL, are ignored, so the
        // initial URL remains the last one loaded.
        client.onReceivedError(webView, request("https://cdn.other.example/a.js", true), null);
        client.onReceivedHttpError(webView, request("https://cdn.other.example/b.css", true), null);
        client.onReceivedError(webView, request("https://app-host.example/app/a1_4/img.png", false), null);
        client.onReceivedHttpError(webView, request("https://app-host.example/app/a1_4/app.js", false), null);
        assertEquals(activity.InitURL, shadowOf(webView).getLastLoadedUrl());

        // Only a main-frame failure under the app URL switches to the error page.
        client.onReceivedError(webView, request("https://app-host.example/app/a1_4/x", true), null);
        assertErrorPageShown();

        // The app URL is reloaded first so the HTTP-error case is shown to load the error page on
        // its own.
        webView.loadUrl(activity.InitURL);
        client.onReceivedHttpError(webView, request("https://app-host.example/app/a1_4/y", true), null);
        assertEquals(ERROR_PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInHistoryAndNeverCloses() {
        start();
        // With an empty history, back neither navigates nor finishes the activity.
        activity.onBackPressed();
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // After two history entries exist, back calls goBack exactly once.
        shadowOf(webView).pushEntryToHistory("https://app-host.example/app/a1_4/one");
        shadowOf(webView).pushEntryToHistory("https://app-host.example/app/a1_4/two");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    /**
     * Seeds the launch count and a first-launch time the given number of days ago before start()
     * runs its own launch bookkeeping, then opens the dashboard to trigger the rating check.
     */
    private AlertDialog openDashboard(long launchesBefore, long daysSinceFirst) {
        raterPrefs().edit().putLong("launch_count", launchesBefore)
                .putLong("date_firstlaunch", System.currentTimeMillis() - daysSinceFirst * DateUtils.DAY_IN_MILLIS).commit();
        start();
        return dashboard();
    }

    /**
     * Following the dashboard link is what triggers the rating check; the result is null when no
     * dialog was shown since the last reset.
     */
    private AlertDialog dashboard() {
        client.shouldOverrideUrlLoading(webView, "https://app-host.example/dashboard/");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling runs work the click posts, and resetting the dialog shadow makes a later dashboard()
     * return null unless a new prompt appears.
     */
    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();
    }

    @Test
    public void ratingPromptRateNowOpensStoreAndNeverAsksAgain() {
        AlertDialog dialog = openDashboard(3, 3);
        assertEquals("Rate Bracket HQ", shadowOf(dialog).getTitle().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.pritarix", market.getDataString());
        assertNull(dashboard());
    }

    @Test
    public void ratingPromptWithoutStoreShowsToastAndNeverAsksAgain() {
        // With no store app resolvable, "Rate now" falls back to a toast but still sets the
        // opt-out flag.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(openDashboard(5, 10), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Market App Not Found", ShadowToast.getTextOfLatestToast());
        assertTrue(raterPrefs().getBoolean("dontshowagain", false));
        assertNull(dashboard());
    }

    @Test
    public void ratingPromptLaterStartsWaitOverAndNeverOptsOut() {
        click(openDashboard(3, 4), AlertDialog.BUTTON_NEUTRAL);
        // "Later" restarts the wait: the count goes to 0 and the first-launch time to now, so
        // neither threshold is met on the next dashboard visit.
        assertEquals(0, raterPrefs().getLong("launch_count", -1));
        assertTrue(System.currentTimeMillis() - raterPrefs().getLong("date_firstlaunch", 0) < DateUtils.DAY_IN_MILLIS);
        assertNull(dashboard());

        click(openDashboard(3, 4), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(raterPrefs().getBoolean("dontshowagain", false));
        // After "Never", even seeded values that showed the prompt before no longer show it.
        assertNull(openDashboard(3, 4));
    }

    @Test
    public void ratingPromptWaitsForLaunchesAndDays() {
        // A stored count of 2 over 10 days and of 10 over 2 days both give no prompt, while 10
        // over 3 days does, so both the launch and the day minimums must be met.
        assertNull(openDashboard(2, 10));
        assertNull(openDashboard(10, 2));
        assertNotNull(openDashboard(10, 3));
    }
}
