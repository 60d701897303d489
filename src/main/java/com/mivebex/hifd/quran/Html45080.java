/*
 * Shows bundled or remote web content in a WebView, with a toolbar refresh item and a content
 * banner ad. onCreate configures the WebView, picks the first page and attaches two inner clients:
 * HtmlWebChromeClient answers storage-quota and geolocation prompts, and HtmlWebViewClient routes
 * links, drives the loading indicator, handles load errors and renderer crashes. The clients and
 * the activity share currentUrl, pageLoading, refreshItem and resumed. A geolocation prompt
 * without granted permissions stores its callback and origin, requests permissions with request
 * code 1, and onRequestPermissionsResult answers and clears them.
 */
package com.mivebex.hifd.quran;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html45080 extends AndromoActivity {
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" feature applies to
     * this activity.
     */
    private static AndromoActivity.FeatureChecker activityHelper = new AndromoActivity.FeatureChecker();
    private int savedState = -1;
    WebView webView;
    /**
     * When false, sms and smsto links go to startExternalIntent and other web links load in the
     * WebView. When true, sms links follow the full routing and non-local links open in an
     * external browser.
     */
    private boolean intentHandlingEnabled = false;
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and every geolocation prompt; while
     * false, each prompt is denied without asking.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Held from a geolocation prompt until the dialog or onRequestPermissionsResult answers it; a
     * newer prompt replaces the stored pair.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;
    /**
     * Requested together under request code 1, the code onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Null until onCreateOptionsMenu runs, so each use checks it; its action view is expanded
     * while a page loads.
     */
    MenuItem refreshItem;
    /**
     * Last non-blank page started; refresh and the error dialog's Retry reload it.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause; the error dialog is shown only while it is true.
     */
    private boolean resumed;

    /**
     * -1 means not yet resolved; onCreate fills it once.
     */
    int themeId = -1;

    /**
     * Looks up a public no-argument WebView method by name and calls it on the current view.
     * Lookup, access and invocation failures are ignored, and nothing runs once a renderer crash
     * has nulled webView.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Answers the WebView's storage-quota and geolocation-permission requests.
     */
    final class HtmlWebChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimate, e.g. an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both fine and coarse location must be granted; if either is missing, the request
                // goes through the runtime permission flow.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html45080.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED
                        || android.support.v4.content.ContextCompat.checkSelfPermission(Html45080.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    //Permissions not granted, ask the user for the permission.
                    pendingLocationCallback = callback;
                    // Stored so the dialog buttons or onRequestPermissionsResult can answer this
                    // prompt later.
                    pendingLocationOrigin = origin;

                    // True when the user denied before without choosing not to be asked again, so
                    // an explanation dialog comes first.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html45080.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html45080.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        //Explain why the permission is needed before asking for it.

                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Code 1 ties the answer to the geolocation branch of
                                    // onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Html45080.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Denies with retain false, so WebView does not remember the
                                    // refusal for this origin.
                                    pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                    break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing with back or by touching outside counts as a refusal,
                                // so the page still gets an answer.
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html45080.this).setMessage(message)
                            .setPositiveButton(android.R.string.ok, clickListener)
                            .setNegativeButton(android.R.string.cancel, clickListener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                    } else {
                        //You can directly ask for the permission.
                        ActivityCompat.requestPermissions(Html45080.this, locationPermissions, 1);
                    }
                } else {
                    //Permissions granted.
                    callback.invoke(origin, true, false);
                }
            } else {
                // The third argument false keeps the WebView from remembering the decision.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Routes links to the WebView or to other apps, and tracks load state for the activity's
     * indicator, refresh and error handling.
     */
    final class HtmlWebViewClient extends WebViewClient {

        /**
         * Last URL dispatched or allowed; the about:blank redirect uses it to return to that
         * target.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24 and later pass a Uri directly; both overloads end in handleUrlLoading.
            return handleUrlLoading(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and blocked rather than parsed.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrlLoading(view, uri);
        }

        /**
         * Returns true when the link was dispatched here and the WebView must not load it, and
         * false to let the WebView load it. App links are checked first and tel links second, so
         * these two are handled the same way whatever intentHandlingEnabled is.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App links are always consumed; a failed open only shows a toast.
            if (UriChecks.isAppLink(uri)) {
                if (!ExternalLinks.openLink(Html45080.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentBuilder.prepareUri(UriChecks.toTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (intentHandlingEnabled || !"sms".equals(scheme) && !"smsto".equals(scheme)) {
                // mailto, geo, market and vnd.youtube each go to an external app and are consumed
                // even if the launch fails, because the launch result is not checked.
                if ("mailto".equals(scheme)) {
                    launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                }

                if ("geo".equals(scheme)) {
                    launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                }

                if ("market".equals(scheme)) {
                    launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                }

                if ("vnd.youtube".equals(scheme)) {
                    launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                }

                if (intentHandlingEnabled) {
                    //Local pages stay in the WebView, everything else opens in an external browser.
                    Uri httpUri = null;
                    String httpUrl = null;
                    try {
                        // Local URIs load inside the WebView and are not sent out.
                        if (UriChecks.isLocal(uri)) {
                            lastUrl = url;
                            return false;
                        }

                        // Any exception from the conversion or the browser launch, other than a
                        // missing browser, drops to the catch below and then to the toast logic.
                        httpUri = IntentBuilder.toBrowserUri(uri);
                        httpUrl = httpUri.toString();
                        try {
                            ExternalLinks.openUrl(view.getContext(), httpUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = httpUrl;
                        return true;
                    } catch (Exception e) {
                    }

                    // The failure message depends on how far the attempt got: a local URI is shown
                    // shortened, a converted browser URI is shown and remembered, otherwise the
                    // raw URI is shown.
                    if (UriChecks.isLocal(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shortenForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (httpUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(httpUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = httpUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }

                // This asset URL loads in the WebView without being recorded in lastUrl.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }

                //Redirect "about:blank" back to the last URL that was handled.
                if ("about:blank".equalsIgnoreCase(url)) {
                    // If lastUrl had one of the externally handled schemes, it is dispatched
                    // again; e.g. lastUrl "mailto:x" opens the mail app again instead of loading a
                    // page. Any other lastUrl is loaded in the WebView.
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean processed = false;
                    if (lastUri != null) {
                        String urlScheme = lastUri.getScheme();
                        processed =
                            "andromo".equals(urlScheme)
                            || "tel".equals(urlScheme)
                            || "mailto".equals(urlScheme)
                            || "geo".equals(urlScheme)
                            || "market".equals(urlScheme)
                            || "vnd.youtube".equals(urlScheme)
                            || "sms".equals(urlScheme)
                            || "smsto".equals(urlScheme);
                    }
                    if (processed) {
                        handleUrlLoading(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }

                // Ordinary links load in the WebView and become the about:blank redirect target.
                lastUrl = url;
                return false;
            } else {
                // Reached only for sms and smsto while intentHandlingEnabled is false.
                startExternalIntent(IntentBuilder.prepareUri(uri, 5432), scheme);
                return true;
            }
        }

        /**
         * Records lastUrl before trying, so it changes even when no app accepts the intent. Any
         * exception while building or starting the intent shows a toast and returns false.
         */
        private boolean startExternalIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            Intent intent;
            try {
                intent = ExternalLinks.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Same recording and failure handling as startExternalIntent, but with a plain action
         * intent; an errorResId of 0 suppresses the toast.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int errorResId) {
            lastUrl = uri.toString();
            Intent intent;
            try {
                intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorResId != 0) {
                    Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so refresh and Retry still target the real page after the
            // error path blanks the view.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            // pageLoading lets onCreateOptionsMenu restart the indicator when the menu is built
            // mid-load.
            pageLoading = true;
            startLoadingIndicator();
        }

        /**
         * The WebView cannot be used after its renderer is gone, so it is destroyed and nulled.
         * Returning true reports the crash as handled so the app process is not killed. The null
         * checks in onPause, onResume, Refresh, Back and onSaveInstanceState depend on this.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Default behaviour; no request is intercepted.
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(24)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Both error overloads pass the failing URL as a string to the same dialog logic.
            showConnectionErrorDialog(view, request.getUrl().toString());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionErrorDialog(view, failingUrl);
        }

        private void showConnectionErrorDialog(final WebView view, String failingUrl) {
            //Only react to errors of the page the user is currently loading.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // Blanks out the error page; when about:blank finishes, onPageFinished clears the
                // back history.
                view.loadUrl("about:blank");

                // A dialog needs a live foreground activity window, so none is shown while paused
                // or finishing.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html45080.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (currentUrl != null) {
                                // Reads currentUrl at click time, not the URL that failed when the
                                // dialog opened.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag and collapses the refresh action view that onPageStarted
            // expanded.
            pageLoading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flushes cookies from memory to persistent storage.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // With history cleared, onKeyDown finds nothing to go back to, so the back key
                // reaches the activity instead of the blanked page.
                view.clearHistory();
            }
        }
    }

    /**
     * Expands the refresh item's action view as a loading indicator; does nothing before the menu
     * exists.
     */
    protected final void startLoadingIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html45080_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent navigation is offered only when the shared checker reports "material" for this
     * activity.
     */
    @Override
    protected boolean isParentReachable() {
        if (activityHelper.check(this, "material")) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The WebView's own back history is handled earlier, in onKeyDown.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        // File-scheme cookies must be allowed before the layout's WebView or a CookieManager exists.
        CookieManager.setAcceptFileSchemeCookies(true);
        // The lookups below need the layout with webView1 and contentAdLayout, which the
        // setContentView() override names.
        super.onCreate(bundle);
        // -1 marks the theme id as not resolved yet.
        if (themeId == -1) {
            themeId = DeviceUtils.getThemeId(this);
        }
        setToolbarTitle(R.string.Html45080_activity_title);

        // Must come before the CookieSyncManager.getInstance() calls in onResume, onPause and
        // onPageFinished, which fail if no instance was created.
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new HtmlWebChromeClient());
        // Prompts still reach HtmlWebChromeClient either way, where geolocationEnabled decides the
        // answer.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new HtmlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // Lollipop and later block mixed content and third-party cookies by default; these lines
        // allow some HTTP content in HTTPS pages and enable third-party cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if( android.os.Build.VERSION.SDK_INT > 7 )
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // The on-screen zoom buttons stay hidden, so zoom is by pinch only.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads go to an app that views the MIME type; if none exists, the URL is opened
        // through ExternalLinks instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ExternalLinks.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPageString = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPageString = intent.getStringExtra("com.mivebex.hifd.quran.NAVIGATION_PAGE");
        }
        if (navigationPageString != null && !navigationPageString.equals("")) {
            webView.loadUrl("file:///android_asset/Html45080" + navigationPageString);
        } else if (bundle != null) {
            // Restores the back-forward list saved in onSaveInstanceState.
            webView.restoreState(bundle);
        } else {
            webView.loadUrl(getString(R.string.Html45080_webview_content));
        }

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The menu may be built after loading began, so the indicator is started here if a page is
        // still loading.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content banner when ads are loaded after a delay.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; the null check covers a view destroyed after a
        // renderer crash.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
            if (webView != null) {
                // Prefers currentUrl so a refresh after the error path reloads the real page, not
                // about:blank.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the WebView and stops cookie syncing; onResume undoes both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1:
            // Code 1 is answered here only while a prompt is pending; otherwise the case falls
            // through to default and super.
            if (pendingLocationCallback != null && pendingLocationOrigin != null) {
                // If request is cancelled, the result arrays are empty.
                boolean granted = grantResults.length > 0;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }

                //If permission is granted, we can accept this request for geolocation.
                pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
                // Cleared so a later result cannot answer the same prompt twice.
                pendingLocationCallback = null;
                pendingLocationOrigin = null;
                return;
            }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // The saved state is read back by restoreState in onCreate when no navigation-page
            // extra is given.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The layout supplies the webView1 and contentAdLayout views that onCreate and
        // onDelayedAdLoad look up.
        setContentView(R.layout.webview_main);
    }
}
