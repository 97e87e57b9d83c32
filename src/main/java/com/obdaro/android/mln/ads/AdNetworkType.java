/*
 * Lists ad networks by string id and ties some of them to SDK class names: activity canonical
 * names map to the network that shows that activity, and networks map to their banner view
 * canonical names. Three static blocks build these immutable tables once, at class initialisation,
 * along with a fixed reporting priority list. getAdNetworkTypeFromView joins the view-class table
 * with the priority list to pick one network from a set of view class names. Lookups compare
 * canonical class names exactly, so callers must pass names in that form.
 */
package com.obdaro.android.mln.ads;

import android.view.View;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.admarvel.android.ads.AdMarvelView;
import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSetMultimap;
import com.millennialmedia.android.MMActivity;
import com.millennialmedia.android.MMAdView;
import com.vervewireless.advert.AdView;
import com.vervewireless.advert.InterstitialAdActivity;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 *
 * Known ad networks, each with its numeric id
 *
 */
public enum AdNetworkType implements Serializable {
    //==============================================================================================
    // Fields
    //==============================================================================================
    UNKNOWN         ("-1"),
	ADAGOGO			("1"),
	ADMOB			("2"),
	ADMOBM			("22"),
	QUATTRO			("3"),
	JUMPTAP			("4"),
	MDOTM			("5"),
	MILLENIAL		("6"),
	VIDEOEGG		("7"),
	GOOGLE			("8"),
	ADAGOGO_BFILL	("9"),
	MOBCLIX			("40"),
	DFP				("50"),
	ADMARVEL		("60"),
	MICROSOFT		("77"),
	FLURRY			("80"),
	IAD				("92"),
	BRIGHTROLL		("110"),
	TAPIT			("120"),
	DRAWBRIDGE		("130"),
	SMAATO			("140"),
	VERVE           ("150"),
	INMOBI          ("170");

	/**
	 * Numeric id kept as a string; ids are not in constant order, e.g. ADMOBM is "22" while
	 * QUATTRO is "3".
	 */
	private String value;
    
    /**
     * Looks up by constant name such as "ADMOB", not by id such as "2"; a name with no matching
     * constant makes valueOf throw IllegalArgumentException.
     */
    public static AdNetworkType instance(String value) {
        return AdNetworkType.valueOf(value);
    }

    private AdNetworkType(String type) {
        value = type;
    }

    private static final ImmutableMap<String, AdNetworkType> CLASS_TO_NETWORK_MAP;
    private static final ImmutableMultimap<AdNetworkType, String> AD_NETWORK_TO_VIEW_CLASS_MAP;
    private static final ImmutableList<AdNetworkType> AD_NETWORK_REPORT_ORDER_LIST;


    static {
        // Both AdMarvel activities map to ADMARVEL, so one network can own several activity names;
        // the builder rejects a repeated key when build is called.
        ImmutableMap.Builder<String, AdNetworkType> classToNetworkMapBuilder = new ImmutableMap.Builder<>();
        classToNetworkMapBuilder.put(AdActivity.class.getCanonicalName(), ADMOB);
        classToNetworkMapBuilder.put(MMActivity.class.getCanonicalName(), MILLENIAL);
        classToNetworkMapBuilder.put(AdMarvelActivity.class.getCanonicalName(), ADMARVEL);
        classToNetworkMapBuilder.put(AdMarvelVideoActivity.class.getCanonicalName(), ADMARVEL);
        classToNetworkMapBuilder.put(InterstitialAdActivity.class.getCanonicalName(), VERVE);

        CLASS_TO_NETWORK_MAP = classToNetworkMapBuilder.build();
    }

    static {
        // Only five networks get entries, one view class each; any other network has no entry in
        // this multimap.
        ImmutableMultimap.Builder<AdNetworkType, String> adNetworkToViewClassMapBuilder = ImmutableMultimap.builder();

        adNetworkToViewClassMapBuilder.put(VERVE, AdView.class.getCanonicalName());
        adNetworkToViewClassMapBuilder.put(ADMARVEL, AdMarvelView.class.getCanonicalName());
        adNetworkToViewClassMapBuilder.put(MILLENIAL, MMAdView.class.getCanonicalName());
        adNetworkToViewClassMapBuilder.put(DFP, PublisherAdView.class.getCanonicalName());
        // Fully qualified because the simple name AdView is already taken by the imported Verve
        // class.
        adNetworkToViewClassMapBuilder.put(ADMOB, com.google.android.gms.ads.AdView.class.getCanonicalName());
        AD_NETWORK_TO_VIEW_CLASS_MAP = adNetworkToViewClassMapBuilder.build();
    }

    /**
     * Order in which AdNetworks should be reported
     *
     */
    static {
        // FLURRY and SMAATO are ranked here but have no view classes above, so they can never be
        // picked by getAdNetworkTypeFromView.
        ImmutableList.Builder<AdNetworkType> adNetworkReportOrderListBuilder = ImmutableList.builder();

        adNetworkReportOrderListBuilder.add(DFP);
        adNetworkReportOrderListBuilder.add(FLURRY);
        adNetworkReportOrderListBuilder.add(SMAATO);
        adNetworkReportOrderListBuilder.add(ADMARVEL);
        adNetworkReportOrderListBuilder.add(MILLENIAL);
        adNetworkReportOrderListBuilder.add(VERVE);
        adNetworkReportOrderListBuilder.add(ADMOB);

        AD_NETWORK_REPORT_ORDER_LIST = adNetworkReportOrderListBuilder.build();
    }

    /**
     *
     * Description: Given an {@link android.app.Activity Activity} class name, this method returns
     * the AdNetwork that is responsible for displaying that {@link android.app.Activity Activity}
     *
     * @param activityName The name of the activity
     * @return
     *         null if the AdNetwork type is not known
     */
    public static AdNetworkType getTypeForActivity(String activityName) {
        return CLASS_TO_NETWORK_MAP.get(activityName);
    }

    public static ImmutableMultimap<AdNetworkType, String> getNetworkToViewClassMap() {
        return AD_NETWORK_TO_VIEW_CLASS_MAP;
    }

    public static List<AdNetworkType> getReportOrderList() {
        return AD_NETWORK_REPORT_ORDER_LIST;
    }

    /**
     * Walks networks in report order and returns the first whose view class name is a key of the
     * candidate map. Example: if keys include the DFP and AdMob view names, DFP wins because it
     * comes first in the list. Returns null when no name matches.
     */
    public static AdNetworkType getAdNetworkTypeFromView(ImmutableSetMultimap<String, View> candidateViewClassesMap) {
        AdNetworkType result = null;
        for (AdNetworkType network : AD_NETWORK_REPORT_ORDER_LIST) {
            // For a network with no entry, Guava's multimap get yields an empty collection, so the
            // inner loop just does nothing.
            Iterator<String> classNameIterator = AD_NETWORK_TO_VIEW_CLASS_MAP.get(network).iterator();
            while (classNameIterator.hasNext()) {
                String className = classNameIterator.next();
                if (candidateViewClassesMap.containsKey(className)) {
                    result = network;
                    break;
                }
            }

            // The inner break only leaves the while loop; this check stops the outer loop so an
            // earlier-ranked match is kept.
            if (result != null) {
                break;
            }
        }

        return result;
    }

    /**
     * Empty collection for networks with no view class entry, such as FLURRY.
     */
    public ImmutableCollection<String> getBannerViewClassNames() {
        return getNetworkToViewClassMap().get(this);
    }

    /**
     * Returns the same string as getValue.
     */
    public String getId() {
        return value;
    }

    public String getValue() {
        return value;
    }

}
