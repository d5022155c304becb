// Stand-in for Google Play Billing 1.x (not served by any registry here): no store exists, so
// nothing is ever owned. SKU queries answer the ids asked for, the billing flow always declines.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
    }

    private final PurchasesUpdatedListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Always OK, posted to the main looper; the library connects to the Play service,
                // which can fail.
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // Always empty; the library returns the user's owned purchases.
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<Purchase>());
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku, params.getSkuType()));
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(BillingResponse.OK, details);
            }
        });
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // No purchase screen appears; unlike the library, every flow ends as USER_CANCELED
                // with a null list.
                mListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }
}
