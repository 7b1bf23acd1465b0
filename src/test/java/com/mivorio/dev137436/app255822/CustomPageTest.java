/*
 * Opens the Custompage464583 screen in Robolectric and checks four things: what its WebView loads,
 * which activities its link handling starts, and how it handles menu items, the back key,
 * downloads and geolocation prompts. The WebView shadow records loaded URLs, reloads and back
 * navigations. The activity shadow queues the intents the screen starts. Some link checks turn on
 * activity resolution so that unresolvable intents fail.
 */
package com.mivorio.dev137436.app255822;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The custom page screen and its link rules. */
@RunWith(RobolectricTestRunner.class)
public class CustomPageTest {

    /**
     * A null intent opens the page's shipped content; setup() runs the activity through create,
     * start and resume.
     */
    private Custompage464583 open(Intent intent) {
        return Robolectric.buildActivity(Custompage464583.class, intent).setup().get();
    }

    private String url(Custompage464583 page) {
        // The URL most recently passed to the WebView, as recorded by its shadow.
        return shadowOf(page.webView).getLastLoadedUrl();
    }

    @Test
    public void opensShippedPageOrNavigationPageAndUpReturnsToRadio() throws Exception {
        Custompage464583 page = open(null);
        assertEquals("About", page.getSupportActionBar().getTitle().toString());
        String content = page.getString(R.string.Custompage464583_webview_content);
        assertEquals(content, url(page));
        // Stripping the asset prefix gives the asset path; open() throws if the shipped page is
        // missing from assets.
        page.getAssets().open(content.substring("file:///android_asset/".length())).close();

        // The home button starts Radio28112 and finishes this screen.
        page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Radio28112.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());

        page = open(new Intent().putExtra("com.mivorio.dev137436.app255822.NAVIGATION_PAGE", "/more.html"));
        assertEquals("file:///android_asset/Custompage464583/more.html", url(page));
    }

    @Test
    public void linksGoToTheirAppsAssetsStayAndUnhandledLinksLoadInPage() {
        Custompage464583 page = open(null);
        WebView view = page.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        String[][] cases = {
                { "tel:123", Intent.ACTION_DIAL, "tel:123" },
                { "mailto:a@b.c", Intent.ACTION_VIEW, "mailto:a@b.c" },
                { "geo:1,2", Intent.ACTION_VIEW, "geo:1,2" },
                { "vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc" },
                { "market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x" },
                { "https://play.google.com/store/apps/details?id=x", Intent.ACTION_VIEW, "market://details?id=x" },
                { "http://example.org/a", Intent.ACTION_VIEW, "http://example.org/a" } };
        for (String[] c : cases) {
            // A true return means the client handled the link itself instead of letting the
            // WebView load it.
            assertTrue(c[0], client.shouldOverrideUrlLoading(view, c[0]));
            Intent started = shadowOf(page).getNextStartedActivity();
            assertEquals(c[0], c[1], started.getAction());
            assertEquals(c[0], c[2], started.getDataString());
        }
        String asset = "file:///android_asset/Custompage464583/more.html";
        // An asset link is handled by loading it in the same WebView, and no activity is started.
        assertTrue(client.shouldOverrideUrlLoading(view, asset));
        assertEquals(asset, url(page));
        assertNull(shadowOf(page).getNextStartedActivity());

        // No app takes the links: the dialer toast, the rest load in the page.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(view, "tel:123");
        assertEquals(page.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        // Each of these links falls back to loading in the WebView when no app can take it.
        for (String link : new String[] { "mailto:a@b.c", "market://details?id=x", "http://example.org/a" }) {
            client.shouldOverrideUrlLoading(view, link);
            assertEquals(link, url(page));
        }
    }

    @Test
    public void refreshBackDownloadAndGeolocation() {
        Custompage464583 page = open(null);
        page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // The refresh item reloads the page exactly once.
        assertEquals(1, shadowOf(page.webView).getReloadInvocations());

        shadowOf(page.webView).setCanGoBack(true);
        // When the WebView has history, back goes back in the page and the screen stays open.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        assertFalse(page.isFinishing());

        // A download started in the page becomes a VIEW intent carrying the URL and the reported
        // MIME type.
        shadowOf(page.webView).getDownloadListener().onDownloadStart("http://example.org/a.mp3", "", "", "audio/mpeg", 1);
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals("audio/mpeg", view.getType());
        assertEquals("http://example.org/a.mp3", view.getDataString());

        // A one-slot array lets the anonymous callback store its answer; it stays null if the
        // callback is never called.
        final Boolean[] allowed = new Boolean[1];
        shadowOf(page.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.org",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        allowed[0] = allow;
                    }
                });
        // FALSE shows the prompt was answered, and that location access was refused.
        assertEquals(Boolean.FALSE, allowed[0]);
    }
}
