/*
 * Keeps a Google Play Billing connection and turns the store's subscription offers into a
 * price-sorted list of rows for an adapter. The constructor starts the connection. When setup
 * succeeds, owned in-app items and subscriptions are read, and SKU details are requested
 * asynchronously for fixed id lists. Each details response is sorted and rebuilt into SkuRowData
 * rows that pair a subscription with its owned purchase, if any, and every registered listener is
 * then notified. Purchase results refresh the owned subscriptions and update matching rows.
 * launchBillingFlow starts a purchase and can name the currently active subscription as the one
 * being replaced. release() closes the connection.
 */
package com.evdavio.betaphysics.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.evdavio.betaphysics.BetaphysicsApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PurchaseManager implements PurchasesUpdatedListener, SkuDetailsResponseListener, BillingClientStateListener {
    private final BillingClient mBillingClient;
    /**
     * Both owned lists stay null until the setup queries return OK. Later subscription queries
     * replace mOwnedSubscriptions.
     */
    private List<Purchase> mOwnedItems;
    private List<Purchase> mOwnedSubscriptions;

    private List<SkuDetails> mSkuItems;
    private List<SkuDetails> mSkuSubscriptions;
    /**
     * The same list instance is cleared and refilled by updateProductList, so the reference
     * returned by getPurchasesList stays current.
     */
    private List<SkuRowData> mPurchasesList;

    private final List<String> mGoodsList;
    private final List<String> mSubscriptionsList;

    private List<PurchaseListUpdateListener> mUpdateListeners;

    /**
     * Returns the first owned subscription, or null when none is known.
     */
    public Purchase getActiveSubscription() {
        if (mOwnedSubscriptions != null && !mOwnedSubscriptions.isEmpty()) {
            return mOwnedSubscriptions.get(0);
        }
        return null;
    }

    public void release() {
        mBillingClient.endConnection();
    }

    public PurchaseManager() {
        // No in-app ids are listed, so the INAPP details request is sent with an empty SKU list.
        mGoodsList = new ArrayList<String>() {{
        }};
        mSubscriptionsList = new ArrayList<String>() {{
            // These ids are the only ones requested as subscriptions and make up the adapter rows.
            add("prod.susb.1month");
            add("prod.susb.3month");
            add("prod.susb.1year");
        }};
        mUpdateListeners = new ArrayList<>();
        mPurchasesList = new ArrayList<>();

        // This object receives purchase results. startConnection reports back through
        // onBillingSetupFinished or onBillingServiceDisconnected.
        mBillingClient = BillingClient.newBuilder(BetaphysicsApplication.get()).setListener(this).build();
        mBillingClient.startConnection(this);
    }

    public void registerListener(PurchaseListUpdateListener poListener) {
        this.mUpdateListeners.add(poListener);
    }

    public void unregisterListener(PurchaseListUpdateListener poListener) {
        this.mUpdateListeners.remove(poListener);
    }

    private void notifyItemChanged(int position) {
        for (PurchaseListUpdateListener l : mUpdateListeners) {
            l.notifyItemChanged(position);
        }
    }

    private void notifyDataSetChanged() {
        for (PurchaseListUpdateListener l : mUpdateListeners) {
            l.notifyDataSetChanged();
        }
    }

    /**
     * Searches the owned list that matches the item's type and returns the first purchase with the
     * same SKU, or null if there is none.
     */
    private Purchase getOwnedItem(SkuDetails poItem) {
        Purchase oPurchase2Return = null;

        if (poItem.getType().equals(BillingClient.SkuType.INAPP)) {
            for (Purchase poPurchase : this.mOwnedItems) {
                if (poItem.getSku().equals(poPurchase.getSku())) {
                    oPurchase2Return = poPurchase;
                    break;
                }
            }
        } else {
            for (Purchase poPurchase : this.mOwnedSubscriptions) {
                if (poItem.getSku().equals(poPurchase.getSku())) {
                    oPurchase2Return = poPurchase;
                    break;
                }
            }
        }

        return oPurchase2Return;
    }

    /**
     * Purchase updated
     *
     * @param responseCode billing result code
     * @param purchases    list of purchases
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // A purchase counts as a subscription when its SKU appears among the loaded subscription
        // details.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            // Есть покупка
            // Обрабатываем покупку
            for (Purchase purchase : purchases) {
                boolean bIsSubscription = false;
                // в какой список попала покупка, подписка или продукт
                for (SkuDetails details : mSkuSubscriptions) {
                    if (purchase.getSku().equals(details.getSku())) {
                        bIsSubscription = true;
                    }
                }

                if (bIsSubscription) {
                    // Подписку
                    // Принудительно получить список подписок
                    Purchase.PurchasesResult r = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

                    if (r.getResponseCode() == BillingClient.BillingResponse.OK) {
                        mOwnedSubscriptions = r.getPurchasesList();
                        updateProductList();
                    }
                }

                if (mPurchasesList == null) {
                    return;
                }

                // подписки. Изменить статус покупки
                for (int i = 0; i < mPurchasesList.size(); i++) {
                    SkuRowData item = mPurchasesList.get(i);
                    // Rows whose type is 1 and whose SKU matches the purchase get that purchase,
                    // and listeners are told the row's position changed.
                    if (item.getRowType() == 1 && item.getSku().equals(purchase.getSku())) {
                        item.setPurchase(purchase);
                        notifyItemChanged(i);
                    }
                }
            }
        } else {
            // Покупка неуспешна.
            // Получить список имеющихся подписок.
            Purchase.PurchasesResult r = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

            if (r.getResponseCode() == BillingClient.BillingResponse.OK) {
                mOwnedSubscriptions = r.getPurchasesList();
                updateProductList();
            }
        }
    }

    /**
     * List of products
     *
     * @param responseCode   billing result code
     * @param skuDetailsList list of product details
     */
    @Override
    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
        if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
            updateProducts(skuDetailsList);
        }
    }


    @Override
    public void onBillingSetupFinished(int responseCode) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            // Get a list of owned items
            Purchase.PurchasesResult r = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

            if (r.getResponseCode() == BillingClient.BillingResponse.OK) {
                mOwnedItems = r.getPurchasesList();
            }

            r = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

            if (r.getResponseCode() == BillingClient.BillingResponse.OK) {
                mOwnedSubscriptions = r.getPurchasesList();
            }

            // Listeners are notified here, before any SKU details have arrived.
            notifyDataSetChanged();

            // Получить подробности продуктов
            SkuDetailsParams.Builder oGetSkuParams = SkuDetailsParams.newBuilder();
            oGetSkuParams.setSkusList(mGoodsList).setType(BillingClient.SkuType.INAPP);
            // Both detail requests answer through onSkuDetailsResponse. updateProducts decides
            // which list to fill from the type of the first entry.
            mBillingClient.querySkuDetailsAsync(oGetSkuParams.build(),
                    this);

            oGetSkuParams = SkuDetailsParams.newBuilder();
            oGetSkuParams.setSkusList(mSubscriptionsList).setType(BillingClient.SkuType.SUBS);
            mBillingClient.querySkuDetailsAsync(oGetSkuParams.build(),
                    this);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    class PriceCompare implements Comparator<SkuDetails> {

        @Override
        public int compare(SkuDetails o1, SkuDetails o2) {
            // Ascending by price in micros, so 990000 (0.99) sorts before 2990000 (2.99).
            return Long.valueOf(o1.getPriceAmountMicros()).compareTo(o2.getPriceAmountMicros());
        }
    }

    private void updateProducts(List<SkuDetails> skuDetailsList) {
        // An empty response replaces neither list, but the rows are still rebuilt and listeners
        // notified.
        if (skuDetailsList.size() != 0) {
            // Product or subscription?
            if (skuDetailsList.get(0).getType().equals(BillingClient.SkuType.INAPP)) {
                mSkuItems = skuDetailsList;
                Collections.sort(mSkuItems, new PriceCompare());
            } else {
                mSkuSubscriptions = skuDetailsList;
                Collections.sort(mSkuSubscriptions, new PriceCompare());
            }
        }

        updateProductList();
    }

    /**
     * Update list of products for adapter
     */
    private void updateProductList() {
        // Rows are built only from subscription details. In-app details are stored and sorted but
        // never listed.
        mPurchasesList.clear();

        if (mSkuSubscriptions != null && !mSkuSubscriptions.isEmpty()) {
            for (SkuDetails details : mSkuSubscriptions) {
                mPurchasesList.add(new SkuRowData(details, getOwnedItem(details)));
            }
        }

        notifyDataSetChanged();
    }

    public List<SkuRowData> getPurchasesList() {
        return mPurchasesList;
    }

    public int launchBillingFlow(String sku, @BillingClient.SkuType String billingType, Activity poActivity) {
        if (poActivity != null) {
            BillingFlowParams.Builder params = BillingFlowParams.newBuilder().setSku(sku).setType(billingType);

            if (billingType.equals(BillingClient.SkuType.SUBS)) {
                Purchase oActivePurchase = getActiveSubscription();

                // If a different subscription is active, it is passed as the old SKU so the new
                // purchase replaces it. Buying the same SKU again adds no old SKU.
                if (oActivePurchase != null && !oActivePurchase.getSku().equals(sku)) {
                    params.addOldSku(oActivePurchase.getSku());
                }
            }

            return mBillingClient.launchBillingFlow(poActivity, params.build());
        }
        // Without an activity, the flow is not started and DEVELOPER_ERROR is returned.
        return BillingClient.BillingResponse.DEVELOPER_ERROR;
    }

    public interface PurchaseListUpdateListener {
        void notifyItemChanged(int position);

        void notifyDataSetChanged();
    }

}
