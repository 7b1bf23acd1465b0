/*
 * Checks the store links that Market41700 and Market56871 open, by reading the data URI of each
 * activity they start. By default Robolectric records any started intent. With activity checks on,
 * it starts only intents that some activity resolves, which exposes the fallbacks to a web address
 * and then to a toast.
 */
package com.mivorio.dev137436.app255822;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Store links. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Pops the oldest intent started from the application and returns its data URI.
     */
    private String next() {
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    @Test
    public void storeLinksOpenMarketSublink() {
        new Market41700().runIntent(app);
        assertEquals("market://details?id=com.mivorio.dev137436.app255822", next());
        new Market56871().runIntent(app);
        assertEquals("market://developer?id=Mivorio", next());
    }

    @Test
    public void withoutStoreAppFallsBackToWebAddressThenToast() {
        // With activity checks on, only the browser entry registered below resolves, and only for
        // that exact web address.
        shadowOf(app).checkActivities(true);
        String web = "http://play.google.com/store/apps/details?id=com.mivorio.dev137436.app255822";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        new Market41700().runIntent(app);
        // The app link has no store app, so it falls back to its web address, which the browser
        // resolves.
        assertEquals(web, next());

        new Market56871().runIntent(app);
        // The developer link's web form is not registered, so nothing starts and a toast is shown
        // instead.
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
