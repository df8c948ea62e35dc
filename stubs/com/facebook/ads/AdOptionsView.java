// Stand-in for Facebook Audience Network: the ad choices view of a native ad (a plain LinearLayout).
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdOptionsView extends LinearLayout {

    public AdOptionsView(Context context, NativeAdBase nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
    }

    public void setIconColor(int color) {
    }

    public void setSingleIcon(boolean singleIcon) {
    }

    public void setIconSizeDp(int sizeDp) {
    }
}
