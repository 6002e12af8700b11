/*
 * Checks banners as Unity drives them, from creation and placement through load, show, hide,
 * auto-refresh, destroy and visibility-gated revenue. created() asks for a banner and waits until
 * its first load reaches Unity with refresh sequence 1, then finds the TDKBannerView under the
 * activity's content view. tearDown destroys the banner and settles, so each test's search finds
 * only its own banner. idle() moves the main looper's clock without real waiting, which the
 * refresh-interval test relies on.
 */
package com.alritra.sdk.sdk_inter_garlelio_unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alritra.standin.GaCollector;
import com.applovin.mediation.ads.MaxAdView;
import com.garlelio.sdk.ad.TDKBannerView;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Banners as Unity drives them: create, load, show and hide, auto-refresh, destroy. */
@RunWith(RobolectricTestRunner.class)
public class GarleLioBannerTest {
    /**
     * Opaque blue in ARGB; it must end up as the background of the banner and of the winning ad
     * view.
     */
    private static final int BLUE = 0xff0000ff;

    @Before
    public void setUp() throws Exception {
        Unity.startInitialized();
    }

    @After
    public void tearDown() throws Exception {
        // Destroying after every test keeps banner(content()) from finding one left by an earlier
        // test.
        GarleLioUnityInterface.destroyBanner();
        Unity.settle(50);
    }

    private static ViewGroup content() {
        return UnityPlayer.currentActivity.findViewById(android.R.id.content);
    }

    /**
     * Depth-first search from the given view; returns the first TDKBannerView found, or null if
     * there is none.
     */
    private static TDKBannerView banner(View view) {
        if (view instanceof TDKBannerView) {
            return (TDKBannerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TDKBannerView found = banner(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A created banner whose first load reached Unity. */
    private static TDKBannerView created(int position) throws Exception {
        // Of the arguments, the tests vary and check only the position and the color.
        GarleLioUnityInterface.createBanner(position, 1, 0, 0, BLUE);
        assertEquals(1, Unity.await("banner", "loaded").getJSONObject("extra").getInt("bannerRefreshSeq"));
        return banner(content());
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void createBannerPlacesItInTheOverlayOrFails() throws Exception {
        // Position 7 puts the banner's container at bottom centre. The banner sits in the
        // container, the container in an overlay, and the overlay directly in the content view;
        // the overlay stays GONE until the banner is shown.
        TDKBannerView banner = created(7);
        View container = (View) banner.getParent();
        View overlay = (View) container.getParent();
        assertSame(content(), overlay.getParent());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);
        assertEquals(BLUE, ((ColorDrawable) banner.getBackground()).getColor());
        assertEquals(View.GONE, overlay.getVisibility());

        android.app.Activity activity = UnityPlayer.currentActivity;
        // With no current activity, creation fails with error -1 and adds no banner. The activity
        // is put back right after the wait.
        UnityPlayer.currentActivity = null;
        GarleLioUnityInterface.createBanner(7, 1, 0, 0, BLUE);
        JSONObject failed = Unity.await("banner", "createFailed").getJSONObject("extra");
        UnityPlayer.currentActivity = activity;
        assertEquals(-1, failed.getInt("errorCode"));
        assertNull(banner(content()));
    }

    @Test
    public void loadShowAndHideReachUnityAndTheScreen() throws Exception {
        TDKBannerView banner = created(1);
        GarleLioUnityInterface.loadBanner();
        // A load right after the first one fails with -11.
        JSONObject throttled = Unity.await("banner", "loadFailed").getJSONObject("extra");
        assertEquals(-11, throttled.getInt("errorCode"));

        GarleLioUnityInterface.showBanner();
        JSONObject revenue = Unity.await("banner", "revenuePaid").getJSONObject("extra");
        assertTrue(revenue.getDouble("revenue") > 0);
        // Showing brings revenue above zero and a visible banner 50 px high.
        assertTrue(banner.isShown());
        assertEquals(50, banner.getHeight());
        boolean shown = false;
        // Polls the GA events for up to 250 settles of 20 ms until an ad_shown of type banner
        // appears.
        for (int i = 0; i < 250 && !shown; i++, Unity.settle(20)) {
            for (JSONObject e : GaCollector.events()) {
                shown |= "ad_shown".equals(e.optString("event"))
                        && "banner".equals(e.getJSONObject("properties").optString("sdk_ad_type"));
            }
        }
        assertTrue(shown);

        GarleLioUnityInterface.hideBanner();
        Unity.settle(100);
        assertFalse(banner.isShown());
        GarleLioUnityInterface.showBanner();
        // After hide and show, a settle of 2 s is given before the banner must be visible again; a
        // load then reports refresh sequence 2.
        Unity.settle(2000);
        assertTrue(banner.isShown());
        GarleLioUnityInterface.loadBanner();
        assertEquals(2, Unity.await("banner", "loaded").getJSONObject("extra").getInt("bannerRefreshSeq"));
    }

    /** The strategy server asks for a refresh every 15 s. */
    @Test
    public void autoRefreshRunsOnlyWhileOnAtTheStrategysInterval() throws Exception {
        created(7);
        GarleLioUnityInterface.showBanner();
        Unity.await("banner", "revenuePaid");
        // With auto-refresh stopped, 40 s of looper time must bring no new load.
        GarleLioUnityInterface.stopBannerAutoRefresh();
        Unity.settle(50);
        idle(40_000);
        assertFalse(Unity.heard("banner", "loaded"));

        GarleLioUnityInterface.startBannerAutoRefresh();
        Unity.settle(50);
        // 14.8 s after restarting brings no load; 600 ms more passes the 15 s interval, and a load
        // with sequence 2 follows, then its revenue.
        idle(14_800);
        assertFalse(Unity.heard("banner", "loaded"));
        idle(600);
        assertEquals(2, Unity.await("banner", "loaded").getJSONObject("extra").getInt("bannerRefreshSeq"));
        Unity.await("banner", "revenuePaid");
    }

    @Test
    public void destroyBannerTakesItOffAndLaterLoadsAreIgnored() throws Exception {
        // Creating a banner adds exactly one child to the content view, and destroying it takes
        // that child away again.
        int children = content().getChildCount();
        TDKBannerView banner = created(7);
        assertEquals(children + 1, content().getChildCount());
        GarleLioUnityInterface.destroyBanner();
        Unity.settle(100);
        assertNull(banner.getParent());
        assertEquals(children, content().getChildCount());

        // After destroy, a load request yields neither a loaded nor a loadFailed message.
        GarleLioUnityInterface.loadBanner();
        Unity.settle(1000);
        assertFalse(Unity.heard("banner", "loaded") || Unity.heard("banner", "loadFailed"));
    }

    /** Under another window (no focus) no winner is put in the view and its revenue is held. */
    @Test
    public void theWinnerLocksOnlyWhenVisibleAndItsRevenueWaitsUntilThen() throws Exception {
        // With window focus gone before show, the banner gets no child view and no revenue is
        // reported.
        TDKBannerView banner = created(7);
        Unity.sApp.windowFocusChanged(false);
        GarleLioUnityInterface.showBanner();
        Unity.settle(500);
        assertEquals(0, banner.getChildCount());
        assertFalse(Unity.heard("banner", "revenuePaid"));

        // Getting focus back releases the revenue, and the banner's first child is the winning
        // MaxAdView, carrying the banner's color.
        Unity.sApp.windowFocusChanged(true);
        Unity.await("banner", "revenuePaid");
        MaxAdView winner = (MaxAdView) banner.getChildAt(0);
        assertEquals(BLUE, ((ColorDrawable) winner.getBackground()).getColor());
    }
}
