// Stand-in for Google Mobile Ads (play-services-ads 19.x): the media of a native ad (never delivered).
package com.google.android.gms.ads;

public interface MediaContent {
}
