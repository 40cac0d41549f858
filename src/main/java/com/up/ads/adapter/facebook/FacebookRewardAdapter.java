/*
 * Loads and shows Facebook Audience Network rewarded videos for the mediation layer, either by a
 * plain placement load or by taking a Facebook bid first. load() checks COPPA and config, derives
 * the platform id, initialises Audience Network and picks a path. loadBiddingAd() requests a bid
 * and then either reports it through onBid and waits for onBidResult(), or runs its own auction in
 * callAuction(); a failed step falls back to loadAd(). Both loadAd() and loadFromBid() build a
 * RewardedVideoAd on the main thread with the shared adListener. bidResponse, bidSucceeded and
 * loadingBid carry bid state between these steps.
 */
package com.up.ads.adapter.facebook;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.facebook.bidding.FBAdBidFormat;
import com.facebook.bidding.FBAdBidRequest;
import com.facebook.bidding.FBAdBidResponse;
import com.up.ads.UPAdsSdk;
import com.up.ads.tool.LogHelper;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

import com.up.ads.core.config.AdapterConfig;
import com.up.ads.strategy.manager.RewardCallback;
import com.up.ads.adapter.model.AdapterNames;
import com.up.ads.constants.FeatureKeys;
import com.up.ads.common.constant.EncodingKeys;
import com.up.ads.common.util.SdkUtils;
import com.up.ads.net.AuctionClient;
import com.up.ads.net.callback.AuctionCallback;
import com.up.ads.version.AdapterVersions;
import com.up.ads.adapter.RewardVideoAdapter;

public class FacebookRewardAdapter extends RewardVideoAdapter {
    private Context context;
    /**
     * Current ad object, replaced on every load and cleared by destroy(); isReady() and show()
     * read it.
     */
    private RewardedVideoAd rewardedAd;
    /**
     * Callback saved by load(); load results, bids and failures all go through it, and each report
     * is skipped while it is null.
     */
    private RewardCallback loadCallback;
    private String placementId;
    /**
     * Set once a bid succeeds so that later onBidReady() calls stop reaching the superclass; reset
     * to false before each new bid request.
     */
    private boolean bidSucceeded;
    private String platformId;
    /**
     * Successful bid kept for onBidResult() when the caller decides the auction; null until a bid
     * succeeds.
     */
    private FBAdBidResponse bidResponse;
    /**
     * True from the moment a bid is handed to loadCallback.onBid until onBidResult() runs; load()
     * returns early while it is set.
     */
    private boolean loadingBid;


    /**
     * Returns null instead of an adapter when the user is flagged as a child and COPPA handling is
     * on, so callers must check for null.
     */
    public static FacebookRewardAdapter create(Context context) {
        if(UPAdsSdk.isChild()) {
            if (AdapterConfig.getInstance().mCoppaEnabled) {
                return null;
            }
        }

        return new FacebookRewardAdapter(context);
    }

    private FacebookRewardAdapter(Context context) {
        this.context = context;
    }

    @Override
    public String getType() {
        return AdapterNames.FACEBOOK.getName();
    }

    @Override
    public void onBidReady() {
        // handleBidResponse calls this before it sets bidSucceeded, so the first successful bid
        // still reaches super.onBidReady() and later calls are suppressed.
        if(bidSucceeded) {
            return;
        }
        super.onBidReady();
    }

    @Override
    public void load(RewardCallback callback) {
        // Loading is refused for a COPPA child even when an adapter exists; in this case, and for
        // a missing config or unit id, the callback is not called.
        if(UPAdsSdk.isChild()) {
            if (AdapterConfig.getInstance().mCoppaEnabled) {
                LogHelper.cpLogW( "FacebookRewardAdapter coppa is child, skip load" );
                return;
            }
        }
        if(config == null) {
            return;
        }
        if(TextUtils.isEmpty(config.unitId)) {
            LogHelper.w("FacebookRewardAdapter 配置有错，请检查配置参数");
            return;
        }

        // While a bid waits for onBidResult(), the call returns without storing the new callback.
        if(loadingBid) {
            return;
        }
        loadCallback = callback;
        placementId = config.unitId;
        // Takes the part of the placement id before the first "_" as the platform id. Example:
        // "123_456" gives "123". An id without an underscore has no platform id.
        if(!TextUtils.isEmpty(placementId) && placementId.contains("_")) {
            platformId = placementId.substring(0, placementId.indexOf("_"));
        }
        // Initialisation errors are swallowed, so the load still goes ahead.
        try {
            if (!AudienceNetworkAds.isInitialized(context)) {
                AudienceNetworkAds.initialize(context);
            }
        }
        catch (Throwable t) {
        }

        // The bidding path needs the Facebook bidding class on the classpath and bidding turned on
        // for this placement or globally; otherwise the plain placement load is used.
        if(SdkUtils.isAvailable("com.facebook.bidding.FBAdBidRequest")
                && (config.useBidding || AdapterConfig.getInstance().biddingEnabled)) {
            loadBiddingAd();
        }
        else {
            loadAd();
        }
    }

    /**
     * Plain load by placement id, posted through SdkUtils.runOnMainThread; startLoad() is called
     * before the ad object is built, and load errors arrive later through adListener.onError.
     */
    private void loadAd() {
        SdkUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    FacebookRewardAdapter.super.startLoad();
                    rewardedAd = new RewardedVideoAd(context, config.unitId);
                    rewardedAd.setAdListener(adListener);
                    rewardedAd.loadAd();
                }
                catch (Throwable t) {
                    if(loadCallback != null) {
                        // Ad failed to load.
                        loadCallback.onFailed(config.networkName, "FacebookRewardAdapter failed with throwable: " + t.getMessage());
                    }
                }

            }
        });

    }
    /**
     * Requests a Facebook bid inside a runnable handed to SdkUtils.execute; a null or failed bid,
     * or an exception while building the request, falls back to loadAd().
     */
    private void loadBiddingAd() {
        SdkUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    // platformId goes to both the constructor and withPlatformId; it is null when
                    // the placement id had no underscore.
                    FBAdBidRequest bidRequest = new FBAdBidRequest(UPAdsSdk.getContext(), platformId, placementId, FBAdBidFormat.REWARDED_VIDEO)
                            .withPlatformId(platformId);
                    // Clears the previous bid state before the new request, so onBidResult()
                    // cannot pick up an old response.
                    bidResponse = null;
                    bidSucceeded = false;
                    bidRequest.getFBBid(
                            new FBAdBidRequest.BidResponseCallback() {

                                @Override
                                public void handleBidResponse(FBAdBidResponse bidResponse) {

                                    if(bidResponse != null && bidResponse.isSuccess()) {
                                        onBidReady();
                                        bidSucceeded = true;

                                        // With global bidding the price goes back to the caller,
                                        // who decides later through onBidResult(); otherwise this
                                        // adapter runs its own auction in callAuction().
                                        if(AdapterConfig.getInstance().biddingEnabled) {
                                            // The callback parameter shadows the field, so the
                                            // outer reference is needed to store the bid.
                                            FacebookRewardAdapter.this.bidResponse = bidResponse;
                                            loadingBid = true;

                                            JSONObject others = new JSONObject();
                                            try {
                                                // Price and currency are sent as strings inside the
                                                // extra JSON that goes with onBid.
                                                others.put("price", bidResponse.getPrice() + "");
                                                others.put("currency", bidResponse.getCurrency() + "");
                                            } catch (Throwable t) {

                                            }


                                            if(loadCallback != null) {
                                                // Example: a bid priced 1.5 in USD sends price 1.5
                                                // with the extra JSON
                                                // {"price":"1.5","currency":"USD"}.
                                                loadCallback.onBid(config.networkName, bidResponse.getPrice(), getRequestId(), others.toString());
                                            }
                                        }
                                        else {
                                            callAuction(bidResponse);
                                        }
                                    }
                                    else {
                                        // Bid failed, fall back to a regular load.
                                        loadAd();
                                    }
                                }
                            });
                }
                catch (Throwable t) {
                    loadAd();
                }

            }
        });
    }

    /**
     * Runs the server auction for a bid. It posts {"d":[{request id key: request id, "f": price}]}
     * with "f" and the URL-encoded app id to AuctionClient; a price of 2.0 gives an element with
     * "f":2.0. A "win" reply loads the ad from the bid payload and notifies Facebook of the win.
     * Any other reply only notifies the loss, and a failed request or an exception falls back to
     * loadAd().
     */
    public void callAuction(final FBAdBidResponse bidResponse) {
        try {
            final double price = bidResponse.getPrice();
            JSONArray arr = new JSONArray();
            JSONObject ele = new JSONObject();
            ele.put(FeatureKeys.REQUEST_ID_KEY, getRequestId() );
            ele.put("f", price );
            arr.put(ele);

            JSONObject post = new JSONObject();
            post.put("d", arr);
            AuctionClient.sendRequest(UPAdsSdk.getContext(), post.toString(),"f", URLEncoder.encode(config.appId, EncodingKeys.CHARSET), new AuctionCallback() {
                @Override
                public void onSuccess(Object result) {
                    handleResult((String) result);
                }

                @Override
                public void onFailed(Exception e) {
                    loadAd();
                }

                // ret must not be null, because equals is called on it; matching is exact and
                // case-sensitive.
                public void handleResult(String ret) {

                    LogHelper.i("FacebookRewardAdapter bidding callauction return " + ret);
                    if(ret.equals("win")) {
                        loadFromBid(bidResponse);
                        bidResponse.notifyWin();
                    }
                    else {
                        bidResponse.notifyLoss();
                    }
                }
            });
        }
        catch (Throwable t) {
            loadAd();
        }
    }


    /**
     * Receives the caller's decision on the bid reported through onBid. It clears loadingBid so
     * that load() works again, then either loads from the stored bid and notifies the win, or only
     * notifies the loss.
     */
    @Override
    public void onBidResult(boolean won) {
        loadingBid = false;
        if(bidResponse != null) {
            if(won) {
                loadFromBid(bidResponse);
                bidResponse.notifyWin();
            }
            else {
                bidResponse.notifyLoss();
            }
        }
        else {
            LogHelper.w("FacebookRewardAdapter bidResponse==null");
        }
    }

    /**
     * Loads from the bid payload on the main thread, using the placement id carried by the bid
     * rather than config.unitId; failures reach loadCallback as they do in loadAd().
     */
    public void loadFromBid(final FBAdBidResponse bidResponse) {
        SdkUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    FacebookRewardAdapter.super.startLoad();
                    rewardedAd = new RewardedVideoAd(UPAdsSdk.getContext(), bidResponse.getPlacementId());
                    rewardedAd.setAdListener(adListener);
                    rewardedAd.loadAdFromBid(bidResponse.getPayload());
                }
                catch (Throwable t) {
                    if(loadCallback != null) {
                        // Ad failed to load.
                        loadCallback.onFailed(config.networkName, "FacebookRewardAdapter failed with throwable: " + t.getMessage());
                    }
                }

            }
        });
    }

    /**
     * Ready needs a loaded ad that has not been invalidated, plus the Facebook classes; a COPPA
     * child gets false in every case.
     */
    @Override
    public boolean isReady() {
        if(UPAdsSdk.isChild()) {
            if (AdapterConfig.getInstance().mCoppaEnabled) {
                LogHelper.cpLogW( "FacebookRewardAdapter coppa is child, isReady return false" );
                return false;
            }
        }
        return rewardedAd != null
                && rewardedAd.isAdLoaded()
                && !rewardedAd.isAdInvalidated()
                && AdapterVersions.isFacebookEnabled();
    }

    @Override
    public void show() {
        // Nothing is reported when the ad is not ready; only a false return from show() reaches
        // onAdOpenFailed.
        if (isReady()) {
            if (!rewardedAd.show()) {
                if (listener != null) {
                    listener.onAdOpenFailed("Facebook Video show return false");
                }
            }
        }
    }

    /**
     * The listener is detached before destroying so late SDK events cannot reach loadCallback or
     * listener; nulling the field makes isReady() false until the next load.
     */
    @Override
    public void destroy() {
        if (rewardedAd != null) {
            rewardedAd.setAdListener(null);
            rewardedAd.destroy();
            rewardedAd = null;
        }
    }

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void restoreForPreload() {

    }

    /**
     * Shared by both load paths: load events go to loadCallback, while impression, close and click
     * go to the inherited listener, with the logged impression reported as the open event.
     */
    RewardedVideoAdListener adListener = new RewardedVideoAdListener() {
        @Override
        public void onLoggingImpression(Ad ad) {
            LogHelper.d("Video opened callback from " + getType() );
            if(listener != null) {
                listener.onAdOpened();
            }
        }

        @Override
        public void onRewardedVideoClosed() {
            LogHelper.d("Video closed callback from " + getType() );
            if(listener != null) {
                listener.onAdClosed();
            }
        }

        @Override
        public void onRewardedVideoCompleted() {
        }

        @Override
        public void onError(Ad ad, AdError error) {
            LogHelper.d("Video failed callback from " + getType() );
            if(loadCallback != null) {
                // Ad failed to load.
                loadCallback.onFailed(config.networkName, "FacebookRewardAdapter failed with code: " + error.getErrorCode() + " and message: " + error.getErrorMessage());
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            LogHelper.d("Video loaded callback from " + getType() );
            // onLoadSuccess() runs before the caller is told, pairing with the startLoad() call
            // made when the load began.
            FacebookRewardAdapter.super.onLoadSuccess();
            if(loadCallback != null) {
                // Ad successfully loaded.
                loadCallback.onLoaded(config.networkName);
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            LogHelper.d("Video clicked callback from " + getType() );
            if(listener != null) {
                listener.onAdClicked();
            }
        }
    };
}
