// Stand-in for Facebook Audience Network: an ad, as passed to the listener callbacks.
package com.facebook.ads;

public interface Ad {
}
