/*
 * Shows a web page in a WebView inside a toolbar activity and decides, link by link, whether the
 * WebView loads a URL or another app opens it. onPageStarted records currentUrl and starts the
 * refresh indicator, and onPageFinished stops it and syncs cookies. The retry dialog and the
 * refresh item both reload from currentUrl. A geolocation prompt from a page is answered at once
 * when permission is already granted. Otherwise its callback and origin are held in fields until
 * the permission dialog or onRequestPermissionsResult answers it. The lifecycle methods pause and
 * resume the WebView and cookie syncing, and track whether the activity is resumed.
 */
package com.ixlerel.dev500880.app788845;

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

public class Website_1592338565_26c9376456 extends AndromoActivity {
  /**
   * The same request code is passed to both requestPermissions calls and checked in
   * onRequestPermissionsResult; results with any other code go to the superclass.
   */
  private static final int GEO_PERMISSION_REQ_CODE = 1;
  /**
   * Fine and coarse location are requested together, and the result handler allows geolocation
   * only if every returned entry is granted.
   */
  private static String[] locationPermissions = new String[] {
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION};

  /**
   * Holds the last URL that started loading, other than about:blank; the retry dialog, the refresh
   * item and the error check all read it.
   */
  private String currentUrl;
  /**
   * Set true in onResume and false in onPause; the load-error dialog is shown only while it is
   * true.
   */
  private boolean resumed;
  private static AndromoActivity.AccessChecker accessChecker = new AndromoActivity.AccessChecker();
  int appNameResId = -1;
  WebView webView;
  /**
   * When true, shouldHandleUrl lets web URIs load and turns every other scheme it has not already
   * matched into an intent URI; sms and smsto then also take that path.
   */
  private boolean useNativeSchemeHandling = false;
  /**
   * Set in onPageStarted and cleared in onPageFinished, so a menu built in the middle of a load
   * can restart the progress indicator.
   */
  private boolean pageLoading = false;
  MenuItem refreshMenuItem;
  /**
   * While false, page geolocation requests are denied at once and the WebView geolocation setting
   * is left untouched in onCreate.
   */
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  /**
   * Holds a pending geolocation answer while the permission flow is in progress;
   * onRequestPermissionsResult invokes the callback and then clears both fields.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;

  final class ChromeClientImpl extends WebChromeClient {
    @Override
    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the size the page asked for; for example, an estimated 5000000 bytes gives a
      // quota of 10000000.
      quotaUpdater.updateQuota(2 * estimatedSize);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      if (Website_1592338565_26c9376456.this.geolocationEnabled) {
        if (ContextCompat.checkSelfPermission(Website_1592338565_26c9376456.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(Website_1592338565_26c9376456.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          callback.invoke(origin, true, false);
        } else {
          // Stored because the answer arrives later, from the dialog listeners or from
          // onRequestPermissionsResult.
          geoCallback = callback;
          geoOrigin = origin;
          boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(Website_1592338565_26c9376456.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                  ActivityCompat.shouldShowRequestPermissionRationale(Website_1592338565_26c9376456.this, Manifest.permission.ACCESS_COARSE_LOCATION);
          // With no rationale to show, the system permission dialog is requested directly;
          // otherwise an explanation is shown first.
          if (!shouldShowRationale) {
            ActivityCompat.requestPermissions(Website_1592338565_26c9376456.this, locationPermissions, GEO_PERMISSION_REQ_CODE);
          } else {
            String message = Website_1592338565_26c9376456.this.getString(R.string.location_permission_request);
            // The same listener serves both buttons, so it switches on which button was pressed.
            final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  // The negative button denies at once; the positive button starts the system
                  // request, whose answer arrives in onRequestPermissionsResult.
                  case DialogInterface.BUTTON2: // No
                    geoCallback.invoke(geoOrigin, false, false);
                    break;
                  case DialogInterface.BUTTON1: // Yes
                    ActivityCompat.requestPermissions(Website_1592338565_26c9376456.this, locationPermissions, GEO_PERMISSION_REQ_CODE);
                    return;
                  default:
                    break;
                }
              };
            };
            // Dismissing the dialog without pressing a button counts as a denial, so the page is
            // never left waiting.
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                geoCallback.invoke(geoOrigin, false, false);
              }
            };
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1592338565_26c9376456.this);
            builder.setMessage(message)
              .setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
              .setOnCancelListener(onCancelListener).create().show();
          }
        }
      } else {
        callback.invoke(origin, false, false);
      }
    }
  }
  
  final class WebViewClientImpl extends WebViewClient {
    String lastUrl = "";

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      if (Website_1592338565_26c9376456.this.webView != null) {
        Website_1592338565_26c9376456.this.webView.destroy();
        Website_1592338565_26c9376456.this.webView = null;
      }
      return true;
    }

    // Shows a retry dialog when the page that is currently being loaded fails
    private void handleLoadError(WebView view, String errorUrl) {
      // Only failures of the main page, the URL in currentUrl, are handled; failing subresources
      // with other URLs are ignored. The blank page hides the error page, and onPageFinished then
      // clears the history.
      if (Website_1592338565_26c9376456.this.currentUrl != null && Website_1592338565_26c9376456.this.currentUrl.equals(errorUrl)) {
        view.loadUrl("about:blank");
        // No dialog is built while the activity is paused or finishing; the blank page is still
        // loaded.
        if (!Website_1592338565_26c9376456.this.resumed || Website_1592338565_26c9376456.this.isFinishing()) {
          return;
        }
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1592338565_26c9376456.this);
        builder.setTitle("No Internet connection");
        builder.setMessage("Please check your connection and try again.");
        builder.setPositiveButton("Retry",new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            // currentUrl still names the failed page, because onPageStarted does not record the
            // about:blank load.
            if (Website_1592338565_26c9376456.this.currentUrl != null) {
              view.loadUrl(Website_1592338565_26c9376456.this.currentUrl);
            }
          }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
          }
        });
        builder.create().show();
      }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public final void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
      // Both error callbacks pass the failing URL to handleLoadError, so the two signatures behave
      // the same.
      handleLoadError(view, request.getUrl().toString());
    }

    @Override
    public final void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
      handleLoadError(view, failingUrl);
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
      Website_1592338565_26c9376456.this.pageLoading = false;
      if (Website_1592338565_26c9376456.this.refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(Website_1592338565_26c9376456.this.refreshMenuItem);
      }
      // Flushes cookies gathered during the load to persistent storage.
      CookieSyncManager.getInstance().sync();
      // After the blank page from an error, the whole back history is cleared, so Back leaves the
      // activity instead of returning to the blank or failed page.
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Skipping about:blank keeps currentUrl pointing at the real page for refresh and retry.
      if (!url.equals("about:blank")) {
        Website_1592338565_26c9376456.this.currentUrl = url;
      }
      Website_1592338565_26c9376456.this.pageLoading = true;
      Website_1592338565_26c9376456.this.showRefreshProgress();
    }

    @Override
    public final void onLoadResource(WebView view, String url) {
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public final boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {
      // A true result tells the WebView not to load the URL itself; false lets it load.
      return shouldHandleUrl(view, request.getUrl());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is recorded in lastUrl and blocked without being routed.
      if (url != null && !url.equals("")) {
        return shouldHandleUrl(view, Uri.parse(url));
      }
      lastUrl = url;
      return true;
    }

    /**
     * Records the URI in lastUrl before trying, so a later about:blank navigation can re-dispatch
     * it. Returns true if an activity started, or false on any exception, with a toast only when
     * the message id is non-zero.
     */
    private boolean launchIntent(String action, Uri uri, int noAppMessageResId) {
      lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        Website_1592338565_26c9376456.this.startActivity(intent);
        return true;
      } catch (Exception e) {
        if (noAppMessageResId != 0) {
          Toast.makeText(Website_1592338565_26c9376456.this.getApplicationContext(), noAppMessageResId, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }

    /**
     * Builds the intent through UrlIntents.buildIntent for the given scheme, and always shows the
     * no-app toast on failure.
     */
    private boolean startExternalIntent(Uri uri, String scheme) {
      lastUrl = uri.toString();
      try {
        Intent intent = UrlIntents.buildIntent(uri, scheme);
        Website_1592338565_26c9376456.this.startActivity(intent);
        return true;
      } catch (Exception e) {
        Toast.makeText(Website_1592338565_26c9376456.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    /**
     * Checks run in a fixed order and the first match wins. For example, "tel:123" opens the
     * dialer and returns true. An https link with native handling off reaches the end, is stored
     * in lastUrl and returns false, so the WebView loads it.
     */
    private boolean shouldHandleUrl(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String url = uri.toString();
      // App URIs are always consumed, even when no app opens them; the toast then shows the URI in
      // display form.
      if (UriUtils.isAppUri(uri)) {
        boolean launched = UrlIntents.openUri(Website_1592338565_26c9376456.this, uri);
        if (!launched)
          Toast.makeText(Website_1592338565_26c9376456.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        lastUrl = uri.toString();
        return true;
      }
      if ("tel".equals(scheme)) {
        // The tel URI goes through toTelUri first. ACTION_DIAL only fills in the dialer and places
        // no call.
        launchIntent(Intent.ACTION_DIAL, IntentBuilder.fixUri(UriUtils.toTelUri(uri), 5432), R.string.dialer_not_available);
        return true;
      }
      if (!Website_1592338565_26c9376456.this.useNativeSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        startExternalIntent(IntentBuilder.fixUri(uri, 5432), scheme);
        return true;
      }
      if ("mailto".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, IntentBuilder.fixUri(uri, 5418), R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, IntentBuilder.fixUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, IntentBuilder.fixUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(scheme)) {
        launchIntent(Intent.ACTION_VIEW, IntentBuilder.fixUri(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }
      // Web URIs return false and load in the WebView. Any other URI is converted to an intent URI
      // and opened, with a toast if no activity matches. If conversion or opening throws, the URI
      // is still consumed and a failure toast names the converted URI when it exists, or the
      // original one otherwise.
      if (Website_1592338565_26c9376456.this.useNativeSchemeHandling) {
        Uri newUri = null;
        try {
          if (UriUtils.isWebUri(uri)) {
            lastUrl = url;
            return false;
          }
          newUri = IntentBuilder.toIntentUri(uri);
          String intentUrl = newUri.toString();
          try {
            UrlIntents.openUrl(view.getContext(), intentUrl);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(Website_1592338565_26c9376456.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = intentUrl;
          return true;
        } catch (Exception e) {}
        if (UriUtils.isWebUri(uri)) {
          Toast.makeText(Website_1592338565_26c9376456.this.getApplicationContext(), getString(R.string.failed_to_open_url,UriUtils.formatDisplayString(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
          lastUrl = url;
          return true;
        } else if (newUri != null) {
          Toast.makeText(Website_1592338565_26c9376456.this.getApplicationContext(), getString(R.string.failed_to_open_url,UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
          lastUrl = newUri.toString();
          return true;
        } else {
          Toast.makeText(Website_1592338565_26c9376456.this.getApplicationContext(), getString(R.string.failed_to_open_url,UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
          lastUrl = url;
          return true;
        }
      }
      // This asset directory URL is always loaded by the WebView itself.
      if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }
      // A navigation to about:blank is not loaded. If lastUrl used one of the external schemes
      // handled above, that link is dispatched again; for example, lastUrl "mailto:x@y" reopens
      // the mail app.
      if ("about:blank".equalsIgnoreCase(url)) {
        Uri lastUri = Uri.parse(lastUrl);
        if (lastUri != null) {
          boolean isAndromo = "andromo".equals(lastUri.getScheme());
          boolean isTel = "tel".equals(lastUri.getScheme());
          boolean isMailto = "mailto".equals(lastUri.getScheme());
          boolean isGeo = "geo".equals(lastUri.getScheme());
          boolean isMarket = "market".equals(lastUri.getScheme());
          boolean isYoutube = "vnd.youtube".equals(lastUri.getScheme());
          boolean isSms = "sms".equals(lastUri.getScheme());
          boolean isSmsto = "smsto".equals(lastUri.getScheme());
          if (isAndromo || isTel || isMailto || isGeo || isMarket || isYoutube || isSms || isSmsto) {
            shouldHandleUrl(view, lastUri);
            return true;
          }
        }
        // For any other lastUrl the WebView reloads that page in place of the blank one.
        view.loadUrl(lastUrl);
        return true;
      }
      // Every URL that reaches here loads normally and becomes the lastUrl used by the about:blank
      // case.
      lastUrl = url;
      return false;
    }
  }

  /**
   * Expands the refresh item's action view to show loading. It does nothing until
   * onCreateOptionsMenu has set the item, and that method calls it again if a load is already
   * running.
   */
  protected final void showRefreshProgress() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
    }
  }

  /**
   * Calls a public no-argument WebView method by name. It does nothing when the view is null, and
   * the listed reflection exceptions are swallowed.
   */
  private void invokeWebViewMethod(String methodName) {
    if (this.webView != null) {
      try {
        WebView.class.getMethod(methodName).invoke(this.webView);
      } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
      }
    }
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The class names come from a string-array resource, not from code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // The answer depends on the shared static checker and the key "material".
    return accessChecker.isAllowed(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Website";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Website_1592338565_26c9376456_activity_title);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The clients and settings below are set before any loadUrl or restoreState call, so the first
    // page load already uses them.
    super.onCreate(savedInstanceState);
    // The id is fetched once per instance; -1 marks it as not yet set.
    if (this.appNameResId == -1) {
      this.appNameResId = AppInfo.getDefaultId(this);
    }
    setToolbarTitle(R.string.Website_1592338565_26c9376456_activity_title);
    // Must run before CookieSyncManager.getInstance is called in onResume, onPause and
    // onPageFinished.
    CookieSyncManager.createInstance(this);
    this.webView = (WebView) findViewById(R.id.webView1);
    this.webView.setWebChromeClient(new ChromeClientImpl());
    if (this.geolocationEnabled) {
      this.webView.getSettings().setGeolocationEnabled(true);
    }
    this.webView.setWebViewClient(new WebViewClientImpl());
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    this.webView.getSettings().setLightTouchEnabled(true);
    this.webView.getSettings().setDatabaseEnabled(true);
    // Database storage is placed under this app's own data directory, built from the package name.
    this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    this.webView.getSettings().setDomStorageEnabled(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Compatibility mode lets a secure page load some insecure content, and third-party cookies
      // are accepted for this WebView.
      this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // All zoom-related settings follow zoomEnabled; the on-screen zoom buttons are hidden, so
    // zooming is by gesture only.
    this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setSupportZoom(this.zoomEnabled);
    this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
    // A download is handed to another app as a view intent with its MIME type; if none handles
    // that, the URL is passed to UrlIntents.openUrl.
    this.webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try {
          Website_1592338565_26c9376456.this.startActivity(intent);
        } catch (ActivityNotFoundException e) {
          UrlIntents.openUrl(Website_1592338565_26c9376456.this.webView.getContext(), url);
        }
      }
    });
    String newPage = "";
    Intent intent = getIntent();
    if (intent != null) {
      newPage = intent.getStringExtra("com.ixlerel.dev500880.app788845.NAVIGATION_PAGE");
    }
    if (newPage == null || newPage.equals("")) {
      if (savedInstanceState != null) {
        this.webView.restoreState(savedInstanceState);
      } else {
        this.webView.loadUrl(getString(R.string.Website_1592338565_26c9376456_webview_content));
      }
    } else {
      newPage = "file:///android_asset/Website_1592338565_26c9376456".concat(newPage);
      this.webView.loadUrl(newPage);
    }
    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    // The item is kept so page callbacks can expand or collapse its progress view; if a page is
    // already loading, progress is shown at once.
    this.refreshMenuItem = menu.findItem(R.id.refresh);
    if (this.pageLoading) {
      showRefreshProgress();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
        if (this.webView != null) {
          // Reloading currentUrl also recovers after an error, when the WebView itself is showing
          // about:blank.
          if (this.currentUrl != null) {
            this.webView.loadUrl(this.currentUrl);
          } else {
            this.webView.reload();
          }
        }
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back walks the WebView history first; the superclass handles it when there is no history,
    // when the view is gone, or for any other key.
    if ((keyCode != KeyEvent.KEYCODE_BACK) || this.webView == null || !this.webView.canGoBack()) {
      return super.onKeyDown(keyCode, event);
    }
    this.webView.goBack();
    return true;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // The banner is requested again when the base class signals a delayed ad load.
    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pauses the WebView by reflection, stops cookie syncing and clears the resumed flag, so the
    // error dialog is not shown while paused.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    this.resumed = false;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Mirrors onPause in reverse: the WebView resumes, cookie syncing restarts, and dialogs may
    // show again.
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    this.resumed = true;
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
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // webView is null after a renderer crash, and then its history is not saved.
    if (this.webView != null) {
      // Saves the WebView's history into the bundle, which onCreate restores when no navigation
      // page is given.
      this.webView.saveState(outState);
    }
  }

  /**
   * Handle the response from requesting the location permissions
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    // Handled only for the geolocation request code while a callback is pending; everything else
    // goes to the superclass.
    if (requestCode == GEO_PERMISSION_REQ_CODE && geoCallback != null && geoOrigin != null) {
      boolean allow = false;
      // An empty result array, which Android returns when the request was interrupted, leaves
      // allow false, so the page is denied.
      if (grantResults.length > 0) {
        // We will allow the GeoLocation only if all of the essential permissions are granted:
        allow = true;
        for (int grantResult : grantResults) {
          if (grantResult != PackageManager.PERMISSION_GRANTED) {
            allow = false;
            break;
          }
        }
      }
      // The callback is answered once and both fields are cleared, so a later result finds nothing
      // pending and goes to the superclass.
      geoCallback.invoke(geoOrigin, allow, false);
      geoCallback = null;
      geoOrigin = null;
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }
}
