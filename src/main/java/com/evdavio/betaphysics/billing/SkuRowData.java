package com.evdavio.betaphysics.billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

/**
 * One row of the purchase list: a SKU with the purchase that owns it, if any (row type 1), or the
 * pro version row (row type 2), which has no SKU.
 */
public class SkuRowData {
    private static final int TYPE_SKU = 1;
    private static final int TYPE_PRO = 2;

    private final int mRowType;
    private final SkuDetails mDetails;
    private Purchase mPurchase;

    SkuRowData(SkuDetails details, Purchase purchase) {
        mRowType = TYPE_SKU;
        mDetails = details;
        mPurchase = purchase;
    }

    public SkuRowData() {
        mRowType = TYPE_PRO;
        mDetails = null;
        mPurchase = null;
    }

    public int getRowType() {
        return mRowType;
    }

    public String getSku() {
        return mDetails.getSku();
    }

    public String getSkuType() {
        return mDetails.getType();
    }

    public String getTitle() {
        return mDetails.getTitle();
    }

    public String getDescription() {
        return mDetails.getDescription();
    }

    public String getPrice() {
        return mDetails.getPrice();
    }

    void setPurchase(Purchase purchase) {
        mPurchase = purchase;
    }

    public boolean getOwning() {
        return mPurchase != null;
    }

    public boolean isAutoRenewing() {
        return mPurchase != null && mPurchase.isAutoRenewing();
    }
}
