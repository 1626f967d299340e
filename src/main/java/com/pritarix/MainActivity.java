package com.pritarix;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    public Context globalcontext;

    protected String AppVersion = "1.4";
    protected String AppVersionURL = "a1_4";
    protected String BaseURL = "https://app-host.example";
    protected String AppURL = BaseURL + "/app/" + AppVersionURL + "/";
    protected String InitURL = AppURL + "?aqc=aa"; // Start of URL string
    protected Boolean devmode = false;

    private WebView webWindow;
    private RelativeLayout loadingWindow;


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Kept so the anonymous WebViewClient can hand the activity to AppRater.
        globalcontext = this;

        // Record this launch for the rating prompt
        AppRater.appLaunched(this);


        webWindow = findViewById(R.id.webView);
        webWindow.getSettings().setJavaScriptEnabled(true);
        webWindow.getSettings().setTextZoom(100); // Ignore any text zoom the user may have set globally

        loadingWindow = findViewById(R.id.loadingLayout);

        webWindow.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) //for all other links
            {
                // The order of checks matters: app scheme first, then other hosts, then host links
                // missing the version path. Only URLs already under AppURL load unchanged.
                if (url.startsWith("app://")) {

                    if (url.startsWith("app://restart")) {
                        // Relaunches the package's launcher activity, and CLEAR_TOP removes any
                        // activities stacked above it.
                        Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        return true;
                    } else if (url.startsWith("app://share")) {
                        shareBracket(url);

                    }

                    return true; //do nothing in this app

                } else if (!url.startsWith(BaseURL)) {
                    try {
                        // If no app can open the link, returning false lets the WebView load it
                        // itself.
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } catch (ActivityNotFoundException e) {
                        return false;
                    }
                } else if (!url.startsWith(AppURL)) {

                    // We need to add the version to the URL at this point
                    String newURL = url.replace(BaseURL + "/", AppURL);

                    // Check if we are going to the dashboard
                    if (newURL.contains("/dashboard/")) {
                        // AppRater's prefs were set by appLaunched in onCreate, which runs before
                        // any navigation callback can reach here.
                        AppRater.checkForAppRaterShow(globalcontext);
                    }

                    // Load the new URL
                    view.loadUrl(newURL);
                    return true; // do nothing in this app
                } else {
                    return false; // load normally
                }

            }

            @Override
            public void onPageStarted(WebView myWebView, String url, Bitmap favicon) {
                p("ssssssssssssssssssssssss onPageStarted - " + url + " ssssssssssssssssssssssss");
                // Each page start makes the overlay opaque again, covering the previous page.
                hidePage();
            }

            @Override
            public void onPageFinished(WebView myWebView, String url) {
                p("ffffffffffffffffffffffff onPageFinished - " + url + " ffffffffffffffffffffffff");
                showPage();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                handleError(view, request);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                handleError(view, request);
            }

            // Shared by network errors and HTTP error statuses.
            public void handleError(WebView view, WebResourceRequest request) {
                String errorURL = request.getUrl().toString();
                // Errors from other hosts, and from an image, script or other subresource, are
                // ignored, so they do not replace the page.
                if (request.isForMainFrame() && errorURL.contains(BaseURL)) {
                    p("zzzzzzzzzzzzzzzzzzzzzzzz Error - errorURL: " + errorURL + " zzzzzzzzzzzzzzzzzzzzzzzz");
                    displayErrorPage(view);
                }
            }


        });


        // Check that we have internet connection
        if (checkInternetConnection(globalcontext)) {
            // Only the transport type is checked, so a connected network with no internet still
            // takes this path.
            webWindow.loadUrl(InitURL);
        } else {
            displayErrorPage(webWindow);
        }

    }

    public void shareBracket(String URL) {

        Uri uri = Uri.parse(URL);
        // A missing parameter comes back null and appears as "null" in the shared text.
        String bracketURL = uri.getQueryParameter("bracketURL");
        String bracketName = uri.getQueryParameter("name");

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Bracket - " + bracketName + ": " + bracketURL);
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Bracket - " + bracketName);

        // The chooser lets the user pick the target app for each share.
        startActivity(Intent.createChooser(shareIntent, "Share Bracket!"));

    }

    /**
     * The superclass is never called, so Back does nothing once the WebView has no history, and
     * the activity stays open.
     */
    @Override
    public void onBackPressed() {
        // if your webview can go back it will go back
        if (webWindow.canGoBack())
            webWindow.goBack();
    }

    /**
     * Fades the overlay from opaque to clear over 750 ms.
     */
    public void showPage() {

        // Fade out the loading window so the page appears smoothly
        ObjectAnimator.ofFloat(loadingWindow, "alpha", 1.0f,0.0f).setDuration(750).start();
    }

    /**
     * A 1 ms animation makes the overlay opaque almost at once.
     */
    public void hidePage() {

        // Show the loading window right away
        ObjectAnimator.ofFloat(loadingWindow, "alpha", 0.0f,1.0f).setDuration(1).start();
    }

    /**
     * Returns true only if the active network has Wi-Fi, cellular or Ethernet transport. A null
     * ConnectivityManager or null capabilities gives false.
     */
    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            return (networkCapabilities != null) && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        }
        return false;
    }

    /**
     * The background is set before loading so the dark color shows while the asset loads. showPage
     * clears the overlay even if no page start fired first.
     */
    public void displayErrorPage(WebView webWindow) {
        // Custom Error Page
        // Set the background of the WebView to be the same color as the error page
        webWindow.setBackgroundColor(Color.parseColor("#222222"));
        webWindow.loadUrl("file:///android_asset/error_page.html");
        showPage();
    }


    /**
     * Debug logging, printed only when devmode is true. It is false by default.
     */
    public void p(String message) {
        if (devmode) {
            System.out.println("--------------- " + message + " ---------------");
        }
    }

}
