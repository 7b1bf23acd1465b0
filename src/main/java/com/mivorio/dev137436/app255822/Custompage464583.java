/*
 * Hosts a WebView in an Android activity that shows either a bundled asset page chosen by an
 * intent extra, restored saved state, or a URL from a string resource. Link clicks pass through
 * the WebView client, which sends tel, mailto, geo, market and vnd.youtube links to other apps
 * and, while openLinksExternally is set, opens non-asset links outside the app. The client's page
 * callbacks set the shared loading flag and swap a progress spinner onto the toolbar refresh item,
 * which onCreateOptionsMenu re-checks because the menu can be built after a page has started. Page
 * geolocation prompts are parked in the pending callback and origin fields until
 * onRequestPermissionsResult answers request code 1.
 */
package com.mivorio.dev137436.app255822;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage464583 extends MivorioActivity {
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, so each use of it first checks for null.
	 */
	MenuItem refreshItem;
	/**
	 * -1 marks the theme as not yet resolved; onCreate fills it in only while it still holds -1.
	 */
	int themeResId = -1;
	/**
	 * Static, so one helper instance serves every instance of this activity.
	 */
	private static MivorioActivity.SharedHelper parentHelper = new MivorioActivity.SharedHelper();
	private int savedIndex = -1;
	private boolean openLinksExternally = true;
	/**
	 * Written by the page start and finish callbacks and read when the menu is built.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds a geolocation request while the runtime permission is being asked for; it is consumed
	 * and cleared together with pendingGeoOrigin in onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	private final class PageWebViewClient extends WebViewClient {
		/**
		 * Remembers the last URL this client loaded or handed off, so an about:blank navigation
		 * can be turned back into it.
		 */
		String lastUrl = "";

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handledUrl = false;
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				String scheme = null;
				if (uri != null)
					scheme = uri.getScheme();
				// Market URLs are checked before the scheme switch and end handling only when
				// MarketLinks reports it opened them.
				if (MarketLinks.isMarketUrl(url) && MarketLinks.openMarketUrl(Custompage464583.this, url)) {
					return true;
				}				
				if (scheme != null) {
					// Special links that need to be opened by a different
					// application
					if (scheme.equals("tel")) {
						// This is a telephone dial intent
						try {
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							// Still returns true when no dialer exists, so the WebView does not
							// try to load a tel: URL as a page.
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							return true;
						}
					} else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
						// This is mail, geo/maps, or market intent
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							// If no app can view the link, it is loaded inside the WebView
							// instead.
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
                    } else if (scheme.equals("vnd.youtube")) {
						// This is a youtube video watch intent
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
				}
			}
			// With external opening on, every URL that is not an app asset is handed to another
			// app, falling back to the WebView when none can handle it.
			if (openLinksExternally) {
				// This page has requested that links be opened externally
				try {
					if (!URLUtil.isAssetUrl(url)) {
						// No assets in the URL, so this must be outside the app
						try {
							MarketLinks.openExternal(view.getContext(), url);
							lastUrl = url;
							handledUrl = true;
						} catch (ActivityNotFoundException e) {
							// No external handler
							view.loadUrl(url);
							lastUrl = url;
							handledUrl = true;
						}
					} else {
						view.loadUrl(url);
						lastUrl = url;
						handledUrl = true;
					}
				} catch (Exception e) {
					// Use default WebView behavior on any error
					view.loadUrl(url);
					lastUrl = url;
					handledUrl = true;
				}
			} else {
				// Default behavior
				if (!url.equals("file:///android_asset/webkit/")) {
					if (!url.equals("about:blank")) {
						// Load this page in the WebView
						view.loadUrl(url);
						lastUrl = url;
					} else {
						// Reload the last URL instead of about:blank
						view.loadUrl(lastUrl);
					}
					handledUrl = true;
				}
			}
			return handledUrl;
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
			// Don't do anything, just let the WebView load this resource
			return;
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Clears the spinner set in onPageStarted and pushes cookies from this page to
			// storage.
			loading = false;
			if (refreshItem != null)
				MenuItemCompat.setActionView(refreshItem, null);
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Sets the flag before showing the spinner, so a menu built mid-load can show the
			// spinner too.
			loading = true;
			showLoadingIndicator();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Don't do anything, just let the WebView default handle the error
			return;
		}

		/**
		 * Returning the superclass result leaves every request to the WebView's own loading.
		 */
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Don't do anything, just let the WebView return this resource
			return super.shouldInterceptRequest(view, url);
		}

	}
	private final class PageChromeClient extends WebChromeClient {

		/**
		 * Grants double the estimate, e.g. an estimatedSize of 1,000,000 bytes raises the quota to
		 * 2,000,000.
		 */
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grant twice the estimated size
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

	    @Override
	    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {	    	
	    	// When geolocation is off, the page is refused at once without asking the user.
	    	if (geolocationEnabled) {
				// Check to see if location permissions have already been granted
		        if (ContextCompat.checkSelfPermission(Custompage464583.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// Stored before any dialog or request, since both the dialog listeners and
					// onRequestPermissionsResult read these fields to answer the page.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;					
		        	// Check to see if we need to show a rationale
		            if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage464583.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
		                // Display a dialog asking for a location permission
		            	String rationale = getString(R.string.location_permission_request);
		                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// OK starts the system permission request with code 1; Cancel
								// denies this origin without remembering the choice.
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// User wants to allow access
					                ActivityCompat.requestPermissions(Custompage464583.this,
					                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
					                        1);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									// User doesn't allow permission
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;

								default:
									break;
								}
							}
		                };
		                // Dismissing the dialog by back or an outside tap counts as a denial, so
		                // the page is not left waiting for an answer.
		                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// This doesn't allow geolocation permission for this invocation
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);								
							}
		                };		            			                		                		            	
		            	new android.support.v7.app.AlertDialog.Builder(Custompage464583.this)
		            			.setMessage(rationale)
		            			.setPositiveButton(android.R.string.ok, onClickListener)
		            			.setNegativeButton(android.R.string.cancel, onClickListener)
		            			.setOnCancelListener(cancelListener)
		            			.create()
		            			.show();
		            } else {
		                // Request the location permission; the result arrives in
		                // onRequestPermissionsResult.
		                ActivityCompat.requestPermissions(Custompage464583.this,
		                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
		                        1);
		            }
		        } else {
		        	// Permission has already been granted
					callback.invoke(origin, true, false);
		        }
		    } else {
				// Geolocation is not enabled for this page.
		    	// Not even going to ask for permission.
				callback.invoke(origin, false, false);
		    }
		}
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it. A lookup or call failure
	 * is swallowed, so a method the WebView lacks makes this a no-op.
	 */
	private void callWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException nsm) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}	
	/**
	 * Replaces the refresh icon with an indeterminate progress view until onPageFinished clears
	 * it.
	 */
	protected final void showLoadingIndicator() {	
		if (refreshItem != null) {		
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}		
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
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
		// Going to the parent depends on the "material" feature reported by the shared helper.
		return parentHelper.isFeatureEnabled(this, "material");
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
		super.onCreate(savedInstanceState);
		if (themeResId == -1)
			themeResId = ThemeHelper.getThemeResId(this);
		// Set toolbar title
		setToolbarTitle(R.string.Custompage464583_activity_title);

		// Must run before the getInstance calls in onResume, onPause and onPageFinished.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		// Set geolocation status
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		
		webView.getSettings().setDatabaseEnabled(true);
		// Builds a path inside the app's own data directory, e.g. /data/data/<package>/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		
		webView.getSettings().setDomStorageEnabled(true);
		
		// The plugin setting is only applied above API level 7 (ECLAIR_MR1).
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}		
		// All zoom and viewport settings follow the single zoomEnabled flag; the on-screen zoom
		// buttons stay hidden while pinch zoom is allowed.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);		
		// Hand download links off to an app that can view them
		webView.setDownloadListener(new DownloadListener() {
			// Sends the file to a viewer app by URL and MIME type; if none accepts that type, the
			// bare URL is opened externally instead.
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// Potentially cannot handle the MIME type, look for URL
					MarketLinks.openExternal(webView.getContext(), url);
				}
			}
		});

		// Load web content if no saved state
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev137436.app255822.NAVIGATION_PAGE");
		}
		if (navigationPage != null && !navigationPage.equals("")) {
			// Load navigation page
			String url = "file:///android_asset/Custompage464583" + navigationPage;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			// Restore state if possible
			webView.restoreState(savedInstanceState);
		} else {
			// A first launch with no extra and no saved state loads the page configured in
			// resources.
			webView.loadUrl(getString(R.string.Custompage464583_webview_content));
		}
		LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Expects the layout from setContentView to contain the contentAdLayout container.
		AdHelper.showBanner(this, bannerLayout, AdConfig.Placement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		// Find the menu item that will provide feedback for loading sites
		refreshItem = menu.findItem(R.id.refresh);
		// A page may already be loading before the menu exists, so the spinner is applied here as
		// well as in onPageStarted.
		if (loading) {
			showLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first and only leaves the activity when there is
		// no page to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handledOption = false;
		int itemId = item.getItemId();
		switch (itemId) {
		// Reloads the current page, which fires onPageStarted again and brings back the spinner.
		case R.id.refresh:
			// Refresh the page
			if (webView != null) {
				webView.reload();
			}
			handledOption = true;
			break;
		default:
			handledOption = super.onOptionsItemSelected(item);
		}
		return handledOption;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView after the activity pauses and stops the cookie syncing that onResume
		// restarts.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Case 1 has no break of its own. Without a pending geolocation request, it drops into
        // default and the superclass handles the result.
        switch (requestCode) {
        case 1: {
            // If request is cancelled, the result arrays are empty.
        	if (pendingGeoCallback != null && pendingGeoOrigin != null) {
	        	// An empty result array from a cancelled request gives allow = false; the page's
	        	// prompt is then answered and both pending fields are cleared.
	        	boolean allow = grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
	            pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
	            pendingGeoCallback = null;
	            pendingGeoOrigin = null;
	            break;
        	}
        }
        // Without a pending geolocation request, fall through to the default handling
        default:
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
	@Override
	protected void onResume() {
		super.onResume();		
		// Resumes the WebView and restarts the cookie syncing that onPause stopped.
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the WebView's history, which onCreate restores when no navigation extra is given.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		// This layout must supply the webView1 and contentAdLayout views that onCreate looks up.
		setContentView(R.layout.webview_main);
	}
}
