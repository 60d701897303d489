/*
 * Shows an HTML archive bundled in the app's assets in a WebView inside a toolbar activity, with
 * ads, cookies, DOM storage and JavaScript enabled. onCreate configures the WebView and picks the
 * first page from an intent extra, from saved state or from a string resource.
 * ArchiveWebViewClient then intercepts navigations: it sends app links and schemes such as tel,
 * mailto, geo and market to other apps and lets ordinary URLs load in place. ArchiveChromeClient
 * answers database quota and geolocation prompts, parking a geolocation callback in fields until a
 * permission result or a dialog resolves it. Lifecycle methods forward pause and resume to the
 * WebView and to cookie sync, and the resumed flag and currentUrl decide when the connection-error
 * dialog appears and what refresh reloads.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HtmlArchiveActivity extends AndromoActivity {
  WebView webView;
  int themeId = -1;
  MenuItem refreshMenuItem;
  /**
   * Last URL whose load started, excluding about:blank. The refresh item and the error dialog's
   * Retry button reload it, and the error handler compares failing URLs against it.
   */
  private String currentUrl;
  /**
   * True between onResume and onPause, so the connection-error dialog is only shown while the
   * activity is in the foreground.
   */
  private boolean resumed;
  private int retryCode = -1;
  /**
   * When true, handleUrl opens ordinary non-local links outside the app instead of in this
   * WebView, and sms links skip their dedicated branch.
   */
  private boolean externalIntentFallback = false;
  private boolean pageLoading = false;
  /**
   * Gates both the WebView geolocation setting in onCreate and whether geolocation prompts are
   * granted or denied outright.
   */
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  /**
   * Callback and origin from a geolocation prompt that is waiting on a runtime permission request
   * with code 1. onRequestPermissionsResult completes and clears both.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;
  /**
   * Both location permissions, requested together under request code 1 so the result handler can
   * match them.
   */
  private static String[] LOCATION_PERMISSIONS = {
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION
  };
  private static FeatureChecker featureChecker = new FeatureChecker();

  /**
   * Returns false when the page path, after being placed under the archive asset folder, contains
   * a ".." segment. Backslashes are turned into slashes first, so "\..\x" is treated like "/../x".
   * Example: "/a/../b.html" gives the segments a, .., b.html and is rejected, while "/a/b.html"
   * passes.
   */
  private static boolean isArchivePage(String page) {
    Uri uri = Uri.parse("file:///android_asset/Html45078" + page.replace('\\', '/'));
    for (String segment : uri.getPathSegments()) {
      if ("..".equals(segment)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Calls a public no-argument WebView method by name through reflection. Any lookup or invocation
   * failure is swallowed, so a missing method simply does nothing. It does nothing after webView
   * has been nulled by onRenderProcessGone.
   */
  private void invokeWebViewMethod(String methodName) {
    if (webView != null) {
      try {
        Method method = WebView.class.getMethod(methodName);
        method.invoke(webView);
      } catch (NoSuchMethodException ex) {
        // Ignore
      } catch (IllegalAccessException ex) {
        // Ignore
      } catch (InvocationTargetException ex) {
        // Ignore
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Html45078_activity_title);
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

  @Override
  protected boolean isParentReachable() {
    // The parent is only reachable when the shared FeatureChecker reports the "material" feature
    // for this activity.
    return featureChecker.check(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // File-scheme cookies must be allowed before the layout's WebView or a CookieManager exists.
    CookieManager.setAcceptFileSchemeCookies(true);
    super.onCreate(savedInstanceState);

    // -1 means no theme id has been set yet.
    if (themeId == -1) {
      // The theme id is resolved only once per instance, from DeviceUtils.
      themeId = DeviceUtils.getThemeId(this);
    }

    setToolbarTitle(R.string.Html45078_activity_title);

    // Must run before the CookieSyncManager.getInstance() calls in onResume, onPause and
    // onPageFinished.
    CookieSyncManager.createInstance(this);

    // Find the web view
    webView = findViewById(R.id.webView1);
    // The chrome client is set before the geolocation setting so geolocation prompts reach
    // ArchiveChromeClient.
    webView.setWebChromeClient(new ArchiveChromeClient());

    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }

    webView.setWebViewClient(new ArchiveWebViewClient());

    // Configure JavaScript and other options
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Web SQL databases are stored under the app's private databases directory. Quota overruns are
    // handled by ArchiveChromeClient.onExceededDatabaseQuota.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    CookieManager.getInstance().setAcceptCookie(true);

    // Mixed-content mode and third-party cookies exist only from Lollipop on, so they are set only
    // there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    if (Build.VERSION.SDK_INT > 7) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    // All zoom-related settings follow the single zoomEnabled flag. The on-screen zoom buttons
    // stay hidden, so only pinch zoom is available when it is enabled.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Downloads are handed to another app as a typed VIEW intent. If no activity accepts that
    // intent, the URL is opened through ExternalLinks instead.
    webView.setDownloadListener(new DownloadListener() {
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(i);
        }
        catch (ActivityNotFoundException ex) {
          ExternalLinks.openUrl(webView.getContext(), url);
        }
      }
    });

    // Look for a target page passed in
    String targetPage = "";
    // getStringExtra returns null when the extra is absent, which the load check below treats like
    // an empty page.
    Intent intent = getIntent();
    if (intent != null) {
      targetPage = intent.getStringExtra("com.mivebex.hifd.quran.NAVIGATION_PAGE");
    }

    // Load the target page
    if (targetPage != null && !targetPage.equals("") && isArchivePage(targetPage)) {
      // Request the target page
      String url = "file:///android_asset/Html45078" + targetPage;
      webView.loadUrl(url);
    }
    else if (savedInstanceState != null) {
      webView.restoreState(savedInstanceState);
    }
    else {
      // Load this archive's main page
      webView.loadUrl(getString(R.string.Html45078_webview_content));
    }

    AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu from xml.
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);

    // Get the refresh menu item
    refreshMenuItem = menu.findItem(R.id.refresh);
    // If a load started before the menu existed, startRefreshAnimation had no item to animate, so
    // the animation is started here instead.
    if (pageLoading) {
      startRefreshAnimation();
    }

    // Done
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back first walks the WebView's own history and only leaves the activity when there is
    // nothing left to go back to.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Switch on the ID of the item, to get what the user selected.
    switch (item.getItemId()) {
      case R.id.refresh:
        if (webView != null) {
          // currentUrl is reloaded explicitly rather than calling reload(), because after a
          // connection error the view shows about:blank, which currentUrl never holds.
          if (currentUrl != null) {
            webView.loadUrl(currentUrl);
          }
          else {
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

    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request code 1 is the location request made by ArchiveChromeClient. Other codes, and a code
    // 1 with no pending callback, go to the superclass.
    switch (requestCode) {
      case 1:
        if (pendingGeoCallback != null && pendingGeoOrigin != null) {
          boolean allow = false;
          // Access is allowed only when at least one result came back and every result is a grant.
          // An empty array, as from a cancelled request, denies it.
          if (grantResults.length > 0) {
            allow = true;
            for (int result : grantResults) {
              if (result != PackageManager.PERMISSION_GRANTED) {
                allow = false;
                break;
              }
            }
          }
          // Invoked with retain set to false, so the WebView asks again the next time a page
          // requests location.
          pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
          pendingGeoCallback = null;
          pendingGeoOrigin = null;
        }
        else {
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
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
      // Saved WebView history is restored in onCreate only when the intent carries no valid target
      // page.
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

  /**
   * Expands the refresh item's action view as a loading indicator. onPageFinished collapses it
   * again.
   */
  protected final void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      // Start the menu item refresh animation
      MenuItemCompat.expandActionView(refreshMenuItem);
    }
  }

  @Override
  protected void setContentView() {
    // Set the Activity's content view
    setContentView(R.layout.webview_main);
  }

  final class ArchiveChromeClient extends WebChromeClient {
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Each overrun grants twice the estimated size. For example, an estimate of 5 MB raises the
      // quota to 10 MB.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      if (geolocationEnabled) {
        // Both location permissions must already be held for the prompt to be granted immediately.
        // Otherwise the callback is parked and a permission request follows.
        if (ContextCompat.checkSelfPermission(HtmlArchiveActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
          && ContextCompat.checkSelfPermission(HtmlArchiveActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          callback.invoke(origin, true, false);
        }
        else {
          pendingGeoCallback = callback;
          pendingGeoOrigin = origin;

          // When Android suggests a rationale for either permission, a dialog explains it first.
          // OK requests the permissions, and Cancel or dismissing the dialog denies the origin.
          if (ActivityCompat.shouldShowRequestPermissionRationale(HtmlArchiveActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
            || ActivityCompat.shouldShowRequestPermissionRationale(HtmlArchiveActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) ) {
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(HtmlArchiveActivity.this, LOCATION_PERMISSIONS, 1);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    break;
                }
              }
            };
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              }
            };
            new AlertDialog.Builder(HtmlArchiveActivity.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
          }
          else {
            ActivityCompat.requestPermissions(HtmlArchiveActivity.this, LOCATION_PERMISSIONS, 1);
          }
        }
      }
      else {
        // With geolocation disabled, every origin is denied without asking.
        callback.invoke(origin, false, false);
      }
    }
  }

  final class ArchiveWebViewClient extends WebViewClient {
    /**
     * Last URL this client loaded or handed to another app. A later about:blank navigation replays
     * it, and it starts out empty.
     */
    String lastOpenedUrl = "";

    /**
     * Errors for sub-resources are ignored because only a failing URL equal to currentUrl passes
     * the check. The page is replaced with about:blank, which onPageStarted does not record and
     * onPageFinished clears from history.
     */
    private void showConnectionError(final WebView view, String url) {
      // Only show an alert if the URL is the current URL
      // (the url passed into this method might actually be a sub-resource)
      if (currentUrl != null && currentUrl.equals(url)) {
        // Clear the view
        view.loadUrl("about:blank");

        // If activity is active, show an alert
        if (resumed && !isFinishing()) {
          AlertDialog.Builder builder = new AlertDialog.Builder(HtmlArchiveActivity.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");
          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // Retry the request
              if (currentUrl != null) {
                view.loadUrl(currentUrl);
              }
            }
          });
          builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          builder.create().show();
        }
      }
    }

    /**
     * lastOpenedUrl is recorded before the launch, so it still points at this URI when the launch
     * fails. Any exception shows a toast and returns false.
     */
    private boolean openExternalUri(Uri newUri, String scheme) {
      lastOpenedUrl = newUri.toString();
      try {
        Intent intent = ExternalLinks.createIntent(newUri, scheme);
        startActivity(intent);
        return true;
      }
      catch (Exception ex) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return false;
    }

    /**
     * Returns true when the WebView must not load the URI itself. Branches are tried in order: app
     * links, then the dedicated schemes, then the external fallback, then the special asset and
     * about:blank URLs, and finally a normal in-view load that records the URL and returns false.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String url = uri.toString();
      boolean canActAsIntent = UriChecks.isAppLink(uri);

      // Handle special Andromo URLs
      if (canActAsIntent) {
        // App links are always consumed, even when opening fails, in which case the user only sees
        // a toast.
        if (!ExternalLinks.openLink(HtmlArchiveActivity.this, uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        lastOpenedUrl = uri.toString();
        return true;
      }
      else if ("tel".equals(scheme)) {
        launchIntent(Intent.ACTION_DIAL, IntentBuilder.prepareUri(UriChecks.toTelUri(uri), 5432), R.string.dialer_not_available);
        return true;
      }
      else if (!externalIntentFallback && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        openExternalUri(IntentBuilder.prepareUri(uri, 5432), scheme);
        return true;
      }
      else if ("mailto".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri, 5418), R.string.no_email_clients_configured);
        return true;
      }
      else if ("geo".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }
      else if ("market".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }
      else if ("vnd.youtube".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, IntentBuilder.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }

      // Handle hyperlinks
      if (externalIntentFallback) {
        Throwable lastException = null;
        Uri fixedUri = null;
        try {
          // Local URIs still load inside the WebView in fallback mode. Every other URI is
          // converted to a browser URI and opened outside the app.
          if (UriChecks.isLocal(uri)) {
            lastOpenedUrl = url;
            return false;
          }
          fixedUri = IntentBuilder.toBrowserUri(uri);
          String fixedUrl = fixedUri.toString();
          try {
            ExternalLinks.openUrl(view.getContext(), fixedUrl);
          }
          catch (ActivityNotFoundException ex) {
            // Show a notification
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }

          // Keep track of last URL opened
          lastOpenedUrl = fixedUrl;
          return true;
        }
        catch (Exception ex) {
          lastException = ex;
        }

        // Reached only from the catch above. A failure after conversion reports and records the
        // converted URI, while other failures report the original URI.
        if (lastException != null) {
          if (UriChecks.isLocal(uri)) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.shortenForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
          }
          else if (fixedUri != null) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(fixedUri)), Toast.LENGTH_SHORT).show();
            lastOpenedUrl = fixedUri.toString();
            return true;
          }
          else {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
          }
          lastOpenedUrl = url;
          return true;
        }
      }

      // Check for special file:// URLs
      if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }

      // Check for a special "about:blank" URL
      if ("about:blank".equalsIgnoreCase(url)) {
        // Get the last-opened page (if any)
        boolean isSpecial = false;
        // An empty lastOpenedUrl parses to a URI with no scheme, so it counts as not special and
        // is passed to loadUrl as an empty string.
        Uri currentUri = Uri.parse(lastOpenedUrl);
        if (currentUri != null) {
          String currentScheme = currentUri.getScheme();
          isSpecial = "andromo".equals(currentScheme) || "tel".equals(currentScheme) || "mailto".equals(currentScheme) || "geo".equals(currentScheme) || "market".equals(currentScheme) || "vnd.youtube".equals(currentScheme) || "sms".equals(currentScheme) || "smsto".equals(currentScheme);
        }

        // A custom-scheme URL is dispatched again through handleUrl rather than loaded, since the
        // WebView cannot display it.
        if (isSpecial) {
          // Last-opened page has a custom URL scheme, handle that URL again
          handleUrl(view, currentUri);
        }
        else {
          // Reload the last-opened page
          view.loadUrl(lastOpenedUrl);
        }

        // Return "true" (this URL has been handled)
        return true;
      }

      // Keep track of last URL opened
      lastOpenedUrl = url;
      return false;
    }

    /**
     * Starts an activity for the action and URI, recording the URI first so about:blank can replay
     * it. Any exception shows the given message, and a message id of 0 shows nothing.
     */
    private boolean launchIntent(String action, Uri uri, int errorMessageId) {
      lastOpenedUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      }
      catch (Exception ex) {
        // Show a notification
        if (errorMessageId != 0) {
          Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
        }
      }
      return false;
    }

    public final void onLoadResource(WebView view, String url) {
    }

    public final void onPageFinished(WebView view, String url) {
      // Stop the menu item refresh animation
      pageLoading = false;
      if (refreshMenuItem != null) {
        MenuItemCompat.collapseActionView(refreshMenuItem);
      }

      // Sync the cookie store
      CookieSyncManager.getInstance().sync();

      // If this was an about:blank URL, then clear the web view's history
      if (url.equals("about:blank")) {
        // The blank page shown after a connection error is removed from history, so the back key
        // does not return to it.
        view.clearHistory();
      }
    }

    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Update the URL we are currently viewing
      if (!url.equals("about:blank")) {
        // about:blank is skipped so refresh and Retry target the page that failed, not the blank
        // placeholder.
        currentUrl = url;
      }

      // Start the menu item refresh animation
      pageLoading = true;
      startRefreshAnimation();
    }

    @SuppressWarnings("deprecation")
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      showConnectionError(view, failingUrl);
    }

    @TargetApi(24)
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      showConnectionError(view, request.getUrl().toString());
    }

    /**
     * The crashed view is destroyed and the field nulled. The null checks in the lifecycle, key
     * and menu handlers rely on this. Returning true tells WebView the crash was handled.
     */
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      if (webView != null) {
        webView.destroy();
        webView = null;
      }
      return true;
    }

    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @TargetApi(24)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return handleUrl(view, request.getUrl());
    }

    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is recorded and the load is blocked without reaching handleUrl.
      if (url == null || url.equals("")) {
        lastOpenedUrl = url;
        return true;
      }

      return handleUrl(view, Uri.parse(url));
    }

  }
}
