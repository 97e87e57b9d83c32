// Stand-in for the Verve ad SDK (com.vervewireless.advert); ad services are not rebuilt.
package com.vervewireless.advert;

import android.location.Location;

/** Targeting of one ad request. */
public class AdRequest {
    private Location mLocation;
    private String mPostal;

    public void setLocation(Location location) {
        mLocation = location;
    }

    public void setPostal(String postal) {
        mPostal = postal;
    }

    public Location getLocation() {
        return mLocation;
    }

    public String getPostal() {
        return mPostal;
    }
}
