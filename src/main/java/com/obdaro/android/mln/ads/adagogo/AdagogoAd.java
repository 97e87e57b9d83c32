package com.obdaro.android.mln.ads.adagogo;

import com.obdaro.android.mln.ads.adagogo.cta.AdagogoCallToActionType;
import com.google.common.base.Optional;

import java.io.Serializable;
import java.util.List;

/**
 * An ad served by the app's own Adagogo ad server, with the calls to action it offers.
 */
public abstract class AdagogoAd implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private List<CallToActionDefinition> callsToAction;

    public String getId() {
        return id;
    }

    /**
     * The ad's call to action of the given type, absent when the ad has none.
     */
    public Optional<CallToActionDefinition> getCallToAction(AdagogoCallToActionType type) {
        if (callsToAction != null) {
            for (CallToActionDefinition action : callsToAction) {
                if (action.getType() == type) {
                    return Optional.of(action);
                }
            }
        }
        return Optional.absent();
    }
}
