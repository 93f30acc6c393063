/*
 * Robolectric shadows that log every native-ad and interstitial load, and every native-ad
 * unregister, into the shared calls list as "load:" or "unregister:" plus the placement id. After
 * logging, each shadow hands the call to the SDK's own method through a Direct reflector, so the
 * real behaviour still runs. Tests read calls to see which placements the app used.
 */
package id.co.quavinia;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeAdBase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test support: records the app's calls into the served Audience Network SDK ("load:" and, on its
 * failure path, "unregister:" with the placement id), then runs the SDK's own method. Every test
 * takes these shadows (robolectric.properties), which instrumenting the SDK's classes allows.
 */
public final class AudienceNetworkCalls {
    /**
     * This list is shared by every test in the JVM and nothing here clears it. Because it is a
     * CopyOnWriteArrayList, entries added from other threads while a test iterates do not throw.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    @Implements(NativeAdBase.class)
    public static class NativeAds {
        @RealObject private NativeAdBase ad;

        @Implementation
        protected void loadAd() {
            calls.add("load:" + ad.getPlacementId());
            // The Direct reflector runs the original loadAd body. Calling ad.loadAd() here would
            // go back through this shadow and recurse.
            reflector(NativeAdBaseCalls.class, ad).loadAd();
        }

        @Implementation
        protected void unregisterView() {
            calls.add("unregister:" + ad.getPlacementId());
            reflector(NativeAdBaseCalls.class, ad).unregisterView();
        }
    }

    @Implements(InterstitialAd.class)
    public static class Interstitials {
        @RealObject private InterstitialAd ad;

        @Implementation
        protected void loadAd() {
            calls.add("load:" + ad.getPlacementId());
            reflector(InterstitialAdCalls.class, ad).loadAd();
        }
    }

    /**
     * These reflector views reach the unshadowed methods of the real classes. There is one view
     * per shadowed type, with a method for each shadowed call.
     */
    @ForType(NativeAdBase.class)
    interface NativeAdBaseCalls {
        @Direct
        void loadAd();

        @Direct
        void unregisterView();
    }

    @ForType(InterstitialAd.class)
    interface InterstitialAdCalls {
        @Direct
        void loadAd();
    }

    private AudienceNetworkCalls() {
    }
}
