/*
 * Loads one icon ad in two steps: an ad-service call gives a link and an image URL, then the image
 * is downloaded on a background task and the bitmap handed back through SdkUtils.post. The
 * listener hears load success only once a bitmap decodes. showIconAd adds an ImageView filling the
 * container, reports a display event and wires taps to open the link and report a click;
 * removeIconAd takes that view out again. Bitmap, link and view live in fields, so a new load or
 * show replaces them.
 */
package com.up.ads.wrapper.icon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.up.ads.common.util.EventReporter;
import com.up.ads.common.util.SdkUtils;
import com.up.ads.constants.FeatureKeys;
import com.up.ads.net.AuctionClient;
import com.up.ads.net.callback.AuctionCallback;
import com.up.ads.tool.LogHelper;
import com.up.ads.track.ClickTracker;

import org.json.JSONObject;

import java.net.URL;
import java.util.HashMap;

/**
 * An icon ad: an image from the ad service that opens its link when tapped.
 */
public class UPIconAdWrapper {
    private final Context mContext;
    private UPIconAdListener mListener;
    private Bitmap mImage;
    private String mLink;
    /**
     * Holds only the most recently shown view, which is the one removeIconAd removes.
     */
    private ImageView mImageView;

    public UPIconAdWrapper(Context context) {
        mContext = context;
    }

    public void setUpIconAdListener(UPIconAdListener listener) {
        mListener = listener;
    }

    /**
     * Asks the ad service for an icon ad and fetches its image.
     */
    public void loadIconAd() {
        AuctionClient.call(mContext, "/icon", null, new AuctionCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject ad = new JSONObject(result);
                    // Stored before the image is fetched; a missing link reads as an empty string.
                    mLink = ad.optString("link");
                    // A missing image field throws here and is reported as a load failure.
                    fetchImage(ad.getString("image"));
                } catch (Exception e) {
                    onFailed(e);
                }
            }

            @Override
            public void onFailed(Exception e) {
                LogHelper.w("icon ad not loaded: " + e.getMessage());
                if (mListener != null) {
                    mListener.onLoadFailed();
                }
            }
        });
    }

    private void fetchImage(final String url) {
        SdkUtils.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap image = null;
                try {
                    byte[] data = AuctionClient.readAll(new URL(url).openStream());
                    // decodeByteArray gives null for bytes that are not an image, which is
                    // reported as a failure just like a download error.
                    image = BitmapFactory.decodeByteArray(data, 0, data.length);
                } catch (Exception e) {
                    LogHelper.w("icon image not fetched: " + e.getMessage());
                }
                final Bitmap loaded = image;
                // Fields and listener are touched only inside this posted Runnable, not on the
                // download task.
                SdkUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed fetch stores null, clearing any earlier bitmap, so showIconAd
                        // then does nothing.
                        mImage = loaded;
                        if (mListener != null) {
                            if (loaded != null) {
                                mListener.onLoadSuccessed();
                            } else {
                                mListener.onLoadFailed();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows the loaded icon in the container, turned by rotation degrees.
     */
    public void showIconAd(ViewGroup container, float rotation) {
        // Nothing is shown until a bitmap has loaded.
        if (mImage == null || container == null) {
            return;
        }
        mImageView = new ImageView(container.getContext());
        mImageView.setImageBitmap(mImage);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageView.setRotation(rotation);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mLink));
                    // NEW_TASK lets the link start from a Context that is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                } catch (Throwable e) {
                    LogHelper.w("icon link not opened: " + e.getMessage());
                }
                // The click is reported and the listener called even when opening the link failed.
                ClickTracker.getInstance().reportClick(FeatureKeys.EVENT_ICON_CLICKED, null, mLink);
                if (mListener != null) {
                    mListener.onClicked();
                }
            }
        });
        container.addView(mImageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        HashMap<String, String> params = new HashMap<>();
        // The display event carries the link under the ad-name key.
        params.put(FeatureKeys.KEY_AD_NAME, mLink);
        EventReporter.getInstance().setEvent(FeatureKeys.EVENT_ICON_DISPLAYED).setParams(params).send();
        if (mListener != null) {
            mListener.onDisplayed();
        }
    }

    public void removeIconAd(ViewGroup container) {
        if (container != null && mImageView != null) {
            container.removeView(mImageView);
            mImageView = null;
        }
    }
}
