/*
 * Checks how rewarded ads are loaded: failed preloads are retried with growing gaps, and once an
 * ad is cached a host load is answered without a new request. StandInAds records the time of each
 * load per unit and fails loads while loadErrorCode is non-zero. tearDown resets that code and
 * stops the server only if this test started it.
 */
package com.alritra.sdk.sdk_inter_garlelio_unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alritra.standin.StandInServer;
import com.applovin.mediation.ads.StandInAds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Load decisions of the rewarded type (the strategy gives it the v2 preload): failed preloads are
 * retried after 2^n s; a fill answers the host's load from the cache. Own sandbox: fresh SDK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.ads.load")
public class AdLoadRulesTest {
    /**
     * The rewarded unit whose load times StandInAds records.
     */
    private static final String UNIT = "garlelio-app-reward-1";
    private boolean mOwnServer;

    @After
    public void tearDown() {
        // Later loads succeed again only once the error code is reset.
        StandInAds.loadErrorCode = 0;
        if (mOwnServer) {
            StandInServer.stop();
        }
    }

    @Test
    public void failedPreloadsBackOffThenTheCacheAnswersLoads() throws Exception {
        // While the code is non-zero, every load of the unit fails.
        StandInAds.loadErrorCode = 204;
        mOwnServer = Unity.start();
        assertTrue(Unity.init("{}").getBoolean("success"));
        // Waits, for at most 500 settles, until three load attempts are recorded.
        for (int i = 0; i < 500 && StandInAds.loads(UNIT).size() < 3; i++) {
            Unity.settle(20);
        }
        List<Long> loads = StandInAds.loads(UNIT);
        // With 2^n s back-off, the first gap is about 2 s (checked as 2–4 s) and the second about
        // 4 s (checked as 4–6.5 s, and longer than the first).
        long first = loads.get(1) - loads.get(0);
        long second = loads.get(2) - loads.get(1);
        assertTrue("first retry after " + first, first >= 2000 && first < 4000);
        assertTrue("second retry after " + second, second >= 4000 && second < 6500 && second > first);

        StandInAds.loadErrorCode = 0;
        // With fills allowed, the next retry loads an ad; it waits until the rewarded ad is ready.
        for (int i = 0; i < 600 && !GarleLioUnityInterface.isRewardedReady(); i++) {
            Unity.settle(20);
        }
        int made = StandInAds.loads(UNIT).size();
        GarleLioUnityInterface.loadRewarded("shop");
        Unity.await("rewarded", "loaded");
        // An unchanged load count shows the "loaded" answer came from the cache, with no new
        // request.
        assertEquals(made, StandInAds.loads(UNIT).size());
    }
}
