/*
 * Shows web pages in a WebView inside a toolbar activity and sends special links out to other
 * apps. onCreate sets up the WebView and attaches PageClient and ChromeClient, then loads a page
 * from an extra, saved state or a string resource. PageClient decides which navigations stay in
 * the WebView and tracks currentUrl and lastUrl, which refresh, retry and about:blank replay
 * depend on. ChromeClient stores a pending geolocation prompt that onRequestPermissionsResult
 * answers later. Lifecycle methods pause and resume the WebView and cookie sync, and keep the
 * resumed flag that gates the error dialog.
 */
package com.mivebex.hifd.quran;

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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website_1621527361_820d2215b3 extends AndromoActivity {
    private static AndromoActivity.FeatureChecker themeHelper = new AndromoActivity.FeatureChecker();

    /**
     * Last started page other than about:blank; refresh, error matching and Retry all read it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause, so the connection error dialog only appears while the
     * activity is in the foreground.
     */
    private boolean resumed;
    /**
     * -1 means the theme has not been resolved yet; onCreate fills it in only in that case.
     */
    int themeId = -1;
    private int reservedIndex = -1;
    @Override
    protected boolean isParentReachable() {
        return themeHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[]getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handles every navigation, page start and finish, and load errors for the WebView. lastUrl
     * remembers the most recent target so that a navigation to about:blank can replay it.
     */
    final class PageClient extends WebViewClient {
        /**
         * Set by handleUrl and both launch helpers before they try to start anything, so a replay
         * still knows the target when the launch fails.
         */
        String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The activity's webView is destroyed and nulled; refresh, back, save state and
            // callWebViewMethod all check for null, so they do nothing afterwards. Returning true
            // tells the WebView the crash was handled, so the app process is not killed.
            if ( webView != null ) {
                webView.destroy();
                webView = null;
            }
            return true;
            }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            return;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped because showConnectionError loads it; currentUrl then still
            // holds the failed page for Retry and refresh.
            if ( !url.equals("about:blank") ) {
                currentUrl = url;
            }
            // Kept in a field so onCreateOptionsMenu can expand the refresh item when the menu is
            // built after loading has begun.
            loading = true;
            updateRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                // Undoes the expansion made by updateRefreshItem when the page started.
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flushes cookies to storage once each page completes.
            CookieSyncManager.getInstance().sync();
            // When the blank error page finishes, clearing history makes canGoBack false, so Back
            // in onKeyDown leaves the activity instead of stepping through old pages.
            if ( url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * Any exception from building or starting the intent is caught. A toast is shown only for
         * a nonzero message id, and false is returned. handleUrl ignores the return value and
         * consumes the navigation either way.
         */
        private boolean startActivityOrToast(final String action, final Uri uri, final int errorMsgId) {
            lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (final Exception e) {
                if (errorMsgId != 0) {
                    Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Same contract as startActivityOrToast, but ExternalLinks builds the intent from the
         * scheme, and a failure always shows the generic no-app toast.
         */
        private boolean startExternalIntent(final Uri uri, final String scheme) {
            lastUrl = uri.toString();
            try {
                final Intent intent = ExternalLinks.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (final Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns false to let the WebView load the URL and true to consume it. The order of
         * checks matters: isAppLink is tested before any scheme, and sms/smsto are only
         * handled here while intentHandlingEnabled is false. Otherwise they reach the intent
         * branch.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
            // A relative URI has a null scheme; every test is written as "literal".equals(scheme),
            // so null matches none of them and falls through to the last branches.
            final String scheme = uri.getScheme();
            final String urlString = uri.toString();
            // Navigation is consumed whether or not opening succeeded; a failure only shows a
            // toast naming the link.
            if (UriChecks.isAppLink(uri)) {
                if ( !ExternalLinks.openLink(Website_1621527361_820d2215b3.this, uri) ) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                final Uri telUri = UriChecks.toTelUri(uri);
                final Uri intentUri = IntentBuilder.prepareUri(telUri, 5432);
                startActivityOrToast(Intent.ACTION_DIAL, intentUri, R.string.dialer_not_available);
                return true;
            } else if ( !intentHandlingEnabled && ( "sms".equals(scheme) || "smsto".equals(scheme) ) ) {
                final Uri intentUri = IntentBuilder.prepareUri(uri, 5432);
                startExternalIntent(intentUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                final Uri intentUri = IntentBuilder.prepareUri(uri, 5418);
                startActivityOrToast(Intent.ACTION_VIEW, intentUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                final Uri intentUri = IntentBuilder.prepareUri(uri, 5418);
                startActivityOrToast(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                final Uri intentUri = IntentBuilder.prepareUri(uri, 5432);
                startActivityOrToast(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                final Uri intentUri = IntentBuilder.prepareUri(uri, 5383);
                startActivityOrToast(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (intentHandlingEnabled ) {
                // With intent handling on, URLs that isLocal accepts stay in the WebView.
                // Any other URL is resolved and opened externally, so the navigation is always
                // consumed, even when opening fails.
                Uri fixedUri = null;
                String fixedUrl = null;
                try {
                    if (UriChecks.isLocal(uri)) {
                        lastUrl = urlString;
                        return false;
                    }
                    // A non-local URL is rewritten for a browser and handed out; a missing app
                    // only shows a toast, and the converted URL becomes lastUrl.
                    fixedUri = IntentBuilder.toBrowserUri(uri);
                    fixedUrl = fixedUri.toString();
                    try {
                        ExternalLinks.openUrl(view.getContext(), fixedUrl);
                    }
                    catch (final ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = fixedUrl;
                    return true;
                }
                catch (final Exception e) {
                    // Any other exception lands here. A local URI shows a shortened form of
                    // itself. A URI that was already converted is named in the toast and
                    // remembered. Otherwise the original is named. Every case consumes the
                    // navigation.
                    if (UriChecks.isLocal(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shortenForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    }
                    else if (fixedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(fixedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = fixedUrl;
                        return true;
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = urlString;
                    return true;
                }
            }
            else {
                // This asset page loads in the WebView without touching lastUrl.
                if ("file:///android_asset/webkit/".equals(urlString)) {
                    return false;
                }
                // Any URL other than about:blank loads in the WebView and becomes the replay
                // target.
                if (!"about:blank".equalsIgnoreCase(urlString)) {
                    lastUrl = urlString;
                    return false;
                }
                // A navigation to about:blank replays lastUrl. If lastUrl was "tel:123", the
                // recursive handleUrl call takes the tel branch and opens the dialer again; an
                // http URL is loaded back into the WebView instead.
                Uri last = Uri.parse(lastUrl);
                boolean isSpecial = (last != null && ("andromo".equals(last.getScheme()) || "tel".equals(last.getScheme()) || "mailto".equals(last.getScheme()) || "geo".equals(last.getScheme()) || "market".equals(last.getScheme()) || "vnd.youtube".equals(last.getScheme()) || "sms".equals(last.getScheme()) || "smsto".equals(last.getScheme())));
                if (isSpecial) {
                    handleUrl(view, last);
                }
                else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
        }

        /**
         * API 24 and later call this overload, older releases call the String one below; both end
         * in handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            return this.handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // A null or empty URL is consumed without loading, and lastUrl takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return this.handleUrl(view, Uri.parse(url));
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error overloads funnel here; showConnectionError ignores failures whose URL
            // differs from the current page, such as subresources.
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showConnectionError(view, request.getUrl().toString());
        }

        private void showConnectionError(final WebView view, final String failingUrl) {
            // Only a failure of the page in currentUrl counts. Loading about:blank replaces the
            // WebView's own error page, and onPageFinished then clears the history.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // The dialog is skipped when the activity is paused or finishing, because a dialog
                // needs a live foreground window.
                if (resumed && !isFinishing()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(Website_1621527361_820d2215b3.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(final android.content.DialogInterface dialog, final int whichButton) {
                            // currentUrl still names the failed page, since onPageStarted ignores
                            // about:blank, so Retry reloads it.
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(final android.content.DialogInterface dialog, final int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }
    }

    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The third argument false means the answer is not retained, so the page is asked
            // again next time.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else {
                // Both location permissions must be granted before the origin is allowed. If
                // either is missing, the callback and origin are stored, because the answer
                // arrives later from the permission result or the dialog.
                if (ContextCompat.checkSelfPermission(Website_1621527361_820d2215b3.this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(Website_1621527361_820d2215b3.this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    geoCallback = callback;
                    geoOrigin = origin;
                    // Request code 1 matches case 1 in onRequestPermissionsResult. When Android
                    // advises a rationale, a dialog explains first and only its OK button requests
                    // the permissions.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website_1621527361_820d2215b3.this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(Website_1621527361_820d2215b3.this,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website_1621527361_820d2215b3.this,
                                locationPermissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);
                        android.content.DialogInterface.OnClickListener onButtonClick = new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final android.content.DialogInterface dialog, final int button) {
                                switch (button) {
                                    case android.content.DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website_1621527361_820d2215b3.this,
                                                locationPermissions, 1);
                                        break;
                                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel and dismissing the dialog both deny the pending
                                        // prompt, so the page is never left waiting.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        android.content.DialogInterface.OnCancelListener onCancel = new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(android.content.DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        (new AlertDialog.Builder(Website_1621527361_820d2215b3.this))
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, onButtonClick)
                                .setNegativeButton(android.R.string.cancel, onButtonClick)
                                .setOnCancelListener(onCancel)
                                .create()
                                .show();
                    }
                } else {
                    // Permissions are already held, so the origin is allowed at once and not
                    // retained.
                    callback.invoke(origin, true, false);
                }
            }
        }
    }

    /**
     * Requested together; onRequestPermissionsResult allows the origin only if every entry is
     * granted.
     */
    private static String[] locationPermissions = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Package-private so the inner clients can reach it; onRenderProcessGone can set it to null.
     */
    WebView webView;
    /**
     * intentHandlingEnabled picks the branch in handleUrl. geolocationEnabled gates the WebView
     * setting and ChromeClient's answer. zoomEnabled drives every zoom setting.
     */
    private boolean intentHandlingEnabled = false;
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = false;
    /**
     * One pending geolocation prompt; a new prompt overwrites it, and the permission result clears
     * it after answering.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // File-scheme cookies must be allowed before the layout's WebView or a CookieManager exists.
        CookieManager.setAcceptFileSchemeCookies(true);
        super.onCreate(savedInstanceState);

        // A themeId set before onCreate runs is kept.
        if ( (themeId == -1 ) ) {
            themeId = com.mivebex.hifd.quran.DeviceUtils.getThemeId(this);
        }

        setToolbarTitle(R.string.Website_1621527361_820d2215b3_activity_title);

        // The instance must exist before getInstance is called in onPageFinished, onPause and
        // onResume, which would otherwise throw.
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());

        // allow Javascript and database
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // allow cookies
        CookieManager.getInstance().setAcceptCookie(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, HTTPS pages may load some HTTP content, and this WebView
            // accepts third-party cookies.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Zoom support, overview mode and wide viewport follow zoomEnabled, and the on-screen zoom
        // buttons stay hidden, so any zoom is by pinch only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to an app registered for its URL and MIME type; when none exists,
        // the URL is opened externally instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    ExternalLinks.openUrl(webView.getContext(), url);
                }
            }
        });

        String navPage = "";
        Intent intent = getIntent();
        if ( intent != null ) {
            navPage = intent.getStringExtra("com.mivebex.hifd.quran.NAVIGATION_PAGE");
        }

        // Without a navigation extra, a recreated activity restores WebView history from the
        // bundle, and a fresh start loads the URL from the string resource.
        if ( (navPage == null) || navPage.equals("") ) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                webView.loadUrl(getString(R.string.Website_1621527361_820d2215b3_webview_content));
            }
        }
        else {
            // No separator is added, so an extra of "/page.html" becomes
            // ".../Website_1621527361_820d2215b3/page.html".
            navPage = "file:///android_asset/Website_1621527361_820d2215b3" + navPage;
            webView.loadUrl(navPage);
        }

    }

    MenuItem refreshItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // PageClient reads refreshItem on later callbacks. If a load began before the menu
        // existed, the item is expanded now to match.
        refreshItem = menu.findItem(R.id.refresh);
        if ( loading ) {
            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it reflectively; lookup and
     * call failures are swallowed, and a null webView is skipped.
     */
    private void callWebViewMethod(final String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            }
            catch (NoSuchMethodException ex) {}
            catch (IllegalAccessException ex) {}
            catch (InvocationTargetException ex) {}
        }
    }

    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if ( id == R.id.refresh ) {
            if ( webView != null ) {
                // currentUrl is preferred because after an error the WebView shows about:blank,
                // and reload() would only reload that; reload() is used only before any page has
                // started.
                if ( currentUrl != null ) {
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
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website_1621527361_820d2215b3_activity_title);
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
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back walks the WebView history first and falls through to the default handling only
            // when nothing is left.
            if(webView != null && webView.canGoBack() == true){
                webView.goBack();
            } else {
                return super.onKeyDown(keyCode, event);
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing also stops cookie sync and suppresses error dialogs until onResume.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if ( webView != null ) {
            // WebView history goes into the same bundle that onCreate passes to restoreState.
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (geoCallback != null && geoOrigin != null) {
                    // An empty result array, which a cancelled request yields, counts as denied,
                    // as does any single denial. The pending prompt is answered once and then
                    // cleared.
                    boolean allGranted = grantResults.length > 0;

                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            allGranted = false;
                            break;
                        }
                    }

                    geoCallback.invoke(geoOrigin, allGranted, false);
                    geoCallback = null;
                    geoOrigin = null;
                    break;
                }
                // no pending geolocation prompt: fall through to the default handling
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
