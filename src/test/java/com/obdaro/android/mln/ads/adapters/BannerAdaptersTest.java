/*
 * Calls the Verve and AdMarvel banner adapters the way the mediation host does. A listener records
 * everything they report, appending loaded views and error codes in order. The Verve tests read
 * the adapter's private view by reflection to check the URL and request built from the server
 * parameter, the detected location and the postal code. The last test checks AdNetworkType's
 * lookups by activity class name and by the classes of on-screen views.
 */
package com.obdaro.android.mln.ads.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.admarvel.android.ads.AdMarvelView;
import com.obdaro.android.mln.ads.AdNetworkType;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.common.collect.ImmutableSetMultimap;
import com.millennialmedia.android.MMAdView;
import com.vervewireless.advert.AdError;
import com.vervewireless.advert.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The banner adapters called as the mediation host calls them, and AdNetworkType's lookups. */
@RunWith(RobolectricTestRunner.class)
public class BannerAdaptersTest {

    /** Records what an adapter reports to the mediation host. */
    private static class HostListener implements CustomEventBannerListener {
        /**
         * Views and Integer error codes share one list, so a test can assert the exact order of
         * both.
         */
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onAdLoaded(View view) {
            calls.add(view);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            calls.add(errorCode);
        }
    }

    /**
     * JUnit builds a new instance for each test, so every test gets a fresh activity and listener.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final HostListener host = new HostListener();

    @After
    public void clearLocation() {
        // The detected location is static app state; clearing it keeps one test's location out of
        // the next.
        MobileLocalNews.setDetectedLocation(null);
    }

    private AdView requestVerve(CustomVerveAdapter adapter, String serverParameter, Bundle extras) throws Exception {
        // The two nulls are the ad size and the mediation request, which these tests leave unset.
        adapter.requestBannerAd(activity, host, serverParameter, null, null, extras);
        // The adapter does not expose its view, so the helper reads mAdView by reflection;
        // renaming that field breaks every Verve test.
        Field field = CustomVerveAdapter.class.getDeclaredField("mAdView");
        field.setAccessible(true);
        return (AdView) field.get(adapter);
    }

    @Test
    public void verveRequestIsBuiltFromParameterLocationAndPostalCode() throws Exception {
        Location location = new Location("test");
        MobileLocalNews.setDetectedLocation(location);
        Bundle extras = new Bundle();
        extras.putString("postalCode", "10001");
        // The parameter is split on | into the b and c values, as in b=b1 and c=c2.
        AdView view = requestVerve(new CustomVerveAdapter(), "b1|c2", extras);
        assertEquals("http://adcel.vrvm.com/banner?b=b1&p=anap&c=c2", view.getUrl());
        assertSame(location, view.getAdRequest().getLocation());
        assertEquals("10001", view.getAdRequest().getPostal());

        MobileLocalNews.setDetectedLocation(null);
        extras.putString("postalCode", "");
        String appId = MobileLocalNews.getAppId();
        // An empty first part falls back to doapp plus the app id, and an empty postal code is
        // passed on as null.
        view = requestVerve(new CustomVerveAdapter(), "|5", extras);
        assertEquals("http://adcel.vrvm.com/banner?b=doapp" + appId + "&p=anap&c=5", view.getUrl());
        assertNull(view.getAdRequest().getLocation());
        assertNull(view.getAdRequest().getPostal());
        // An empty parameter with no extras gives the default b together with c=97.
        view = requestVerve(new CustomVerveAdapter(), "", null);
        assertEquals("http://adcel.vrvm.com/banner?b=doapp" + appId + "&p=anap&c=97", view.getUrl());
    }

    @Test
    public void verveCallbacksAndLifecycleAreForwarded() throws Exception {
        CustomVerveAdapter adapter = new CustomVerveAdapter();
        AdView view = requestVerve(adapter, "b|c", null);
        // Runs what the request posted to the main looper, so the network's own report comes
        // before the forwarded calls.
        shadowOf(Looper.getMainLooper()).idle();
        // Although onAdLoaded gets null, the host receives the adapter's view; the error then
        // reaches the host as code 1.
        view.getAdListener().onAdLoaded(null);
        view.getAdListener().onAdError(new AdError("broken"));
        // The stand-in network never fills: its "no ad" comes first, as error 2.
        assertEquals(List.of(2, view, 1), host.calls);

        // Pause and resume are passed on to the Verve view.
        adapter.onPause();
        assertTrue(view.isPaused());
        adapter.onResume();
        assertFalse(view.isPaused());
    }

    @Test
    public void adMarvelResultsReachTheHost() {
        // With no ad served, the request reports AdMarvel's no-ad code once the looper runs.
        new CustomAdMarvelAdapter().requestBannerAd(activity, host, "site", null, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(AdMarvelView.NO_AD_ERROR_CODE), host.calls);

        AdMarvelView requested = new AdMarvelView(activity);
        // The listener is built directly so that its forwarding is tested on its own.
        CustomAdMarvelAdapter.BannerListener listener = new CustomAdMarvelAdapter.BannerListener(new CustomAdMarvelAdapter(), host, requested);
        // A received ad is reported to the host as the requested view, not the view passed in.
        listener.onReceiveAd(new AdMarvelView(activity));
        // The failure's code 7 reaches the host unchanged.
        listener.onFailedToReceiveAd(requested, 7, null);
        assertEquals(List.of(AdMarvelView.NO_AD_ERROR_CODE, requested, 7), host.calls);
    }

    @Test
    public void adNetworkTypeIsFoundFromActivityAndViewClasses() {
        assertEquals(AdNetworkType.ADMARVEL, AdNetworkType.getTypeForActivity(AdMarvelVideoActivity.class.getCanonicalName()));
        assertEquals(AdNetworkType.ADMARVEL, AdNetworkType.getTypeForActivity(AdMarvelActivity.class.getCanonicalName()));
        // An activity class outside the ad networks maps to null.
        assertNull(AdNetworkType.getTypeForActivity(Activity.class.getCanonicalName()));

        View view = new View(activity);
        // With views of both networks on screen, the lookup returns MILLENIAL.
        ImmutableSetMultimap<String, View> onScreen = ImmutableSetMultimap.of(
                AdView.class.getCanonicalName(), view, MMAdView.class.getCanonicalName(), view);
        assertEquals(AdNetworkType.MILLENIAL, AdNetworkType.getAdNetworkTypeFromView(onScreen));
        // A plain View maps to no network.
        assertNull(AdNetworkType.getAdNetworkTypeFromView(ImmutableSetMultimap.of(View.class.getName(), view)));
    }
}
