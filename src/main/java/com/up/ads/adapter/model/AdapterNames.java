package com.up.ads.adapter.model;

/**
 * The ad networks, by the names the ad config uses. An _R variant's name contains its base name.
 */
public enum AdapterNames {
    ADMOB("admob"),
    ADMOB_NEW("admob_new"),
    ADMOB_R("admob_r"),
    ADCOLONY("adcolony"),
    VUNGLE("vungle"),
    UNITY("unity"),
    APPLOVIN("applovin"),
    CHARTBOOST("chartboost"),
    CHARTBOOST_N("chartboost_n"),
    PLAYABLEADS("playableads"),
    PLAYABLEADS_INNER("playableads_inner"),
    FACEBOOK("facebook"),
    /**
     * Banners treat facebook_r the same as facebook; see AdapterFactory.
     */
    FACEBOOK_R("facebook_r"),
    IRONSOURCE("ironsource"),
    IRONSOURCE_R("ironsource_r"),
    VK("vk"),
    MAIO("maio"),
    NEND("nend"),
    INNER("inner"),
    AMAZON("amazon");

    private final String name;

    AdapterNames(String name) {
        this.name = name;
    }

    /**
     * The exact string from the config; matches use equals, so case counts.
     */
    public String getName() {
        return name;
    }
}
