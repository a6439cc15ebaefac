/*
 * Drives HomeActivity's list: every page row starts its activity, the Up item on a page returns
 * home, and the last row starts a market link. That link's URI depends on the manufacturer
 * ShadowBuild reports. Each check clicks a row and reads the next started activity from the
 * shadow.
 */
package com.mivorio.dev628627.app683908;

import android.content.Intent;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Sets up a fresh HomeActivity, checks that its last row is the market entry, clicks it, and
     * returns the intent it started. Each call builds a new activity, so a manufacturer set
     * beforehand applies to that click.
     */
    private Intent chooseMarketLink() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int last = home.listView.getCount() - 1;
        assertEquals(home.getString(R.string.Market142814_title), home.listView.getItemAtPosition(last));
        // performItemClick receives the position as both position and id, with no row view.
        home.listView.performItemClick(null, last, last);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void eachPageOpensFromHomeAndUpReturnsThere() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // PAGES and PAGE_TITLES are read as parallel arrays: row i shows PAGE_TITLES[i] and starts
        // PAGES[i].
        for (int i = 0; i < HomeActivity.PAGES.length; i++) {
            assertEquals(home.getString(HomeActivity.PAGE_TITLES[i]), home.listView.getItemAtPosition(i));
            home.listView.performItemClick(null, i, i);
            assertEquals(HomeActivity.PAGES[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // The page is only created, not resumed, which is enough for onOptionsItemSelected to
        // handle android.R.id.home by starting HomeActivity.
        Audio207664 page = Robolectric.buildActivity(Audio207664.class).create().get();
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(HomeActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void marketLinkOpensThePlayStoreAddress() {
        Intent intent = chooseMarketLink();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.mivorio.dev628627.app683908", intent.getDataString());
    }

    @Test
    public void marketLinkFollowsTheDeviceMaker() {
        // The manufacturer is read when the link is built, so each assertion after a change sees
        // the store scheme for that maker.
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("amzn://apps/android?p=com.mivorio.dev628627.app683908", chooseMarketLink().getDataString());
        ShadowBuild.setManufacturer("samsung");
        assertEquals("samsungapps://ProductDetail/com.mivorio.dev628627.app683908", chooseMarketLink().getDataString());
        // A developer-page link yields an empty Amazon app id.
        assertEquals("", MarketLinkUtils.getAmazonAppId("developer?id=Mivorio"));
    }
}
