// Stand-in for Google Mobile Ads (play-services-ads 19.x): an ad request; it is answered with no ad.
package com.google.android.gms.ads;

import android.location.Location;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder setLocation(Location location) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
