// Stand-in for Google Mobile Ads (play-services-ads 19.x): native ad options (ignored, no ad is served).
package com.google.android.gms.ads.formats;

public final class NativeAdOptions {

    public static final int ORIENTATION_PORTRAIT = 2;

    private NativeAdOptions() {
    }

    public static final class Builder {

        public Builder setImageOrientation(int orientation) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
