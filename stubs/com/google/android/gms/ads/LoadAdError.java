// Stand-in for Google Mobile Ads (play-services-ads 19.x): the error every load answers with (no fill).
package com.google.android.gms.ads;

public final class LoadAdError {

    private final int code;
    private final String message;
    private final String domain;

    public LoadAdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    @Override
    public String toString() {
        return "{\"Code\": " + code + ", \"Message\": \"" + message + "\", \"Domain\": \"" + domain + "\"}";
    }
}
