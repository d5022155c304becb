// Stand-in for Google Play Billing 1.x (see BillingClient): no store, so a SKU is known by its id
// alone, with no price.
package com.android.billingclient.api;

public class SkuDetails {
    private final String mSku;
    private final String mType;

    SkuDetails(String sku, String type) {
        mSku = sku;
        mType = type;
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mType;
    }

    public String getTitle() {
        return mSku;
    }

    public String getDescription() {
        return "";
    }

    public String getPrice() {
        return "";
    }

    public long getPriceAmountMicros() {
        return 0;
    }
}
