// Stand-in for Google Play Billing 1.x (see BillingClient).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    private final List<String> mSkus;
    private final String mType;

    private SkuDetailsParams(List<String> skus, String type) {
        mSkus = skus;
        mType = type;
    }

    List<String> getSkusList() {
        return mSkus;
    }

    String getSkuType() {
        return mType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> mSkus = new ArrayList<>();
        private String mType;

        public Builder setSkusList(List<String> skus) {
            mSkus = new ArrayList<>(skus);
            return this;
        }

        public Builder setType(String type) {
            mType = type;
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(mSkus, mType);
        }
    }
}
