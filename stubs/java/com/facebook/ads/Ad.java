package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK's ad interface (not the real SDK).
 */
public interface Ad {
    String getPlacementId();

    void destroy();
}
