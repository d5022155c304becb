/*
 * Shows the purchase manager's product rows in a list and labels each row's button by ownership
 * and subscription state. It also keeps the activity result set to whether a subscription is
 * active. onCreate registers the activity as a listener on the shared purchase manager, sets the
 * result once, and builds an adapter from a copy of the manager's list; onDestroy unregisters it.
 * Each listener callback refreshes the adapter, recomputes the result, and swaps between the list
 * and the error text. Buy buttons hand the row's SKU to the manager's billing flow, while the
 * optional pro row opens a store page instead.
 */
package com.evdavio.betaphysics;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdavio.betaphysics.billing.PurchaseManager;
import com.evdavio.betaphysics.billing.SkuRowData;

import java.util.ArrayList;
import java.util.List;

public class PurchaseActivity extends BetaphysicsActivity  implements PurchaseManager.PurchaseListUpdateListener {
    private RecyclerView mRecyclerView;
    private TextView mError;

    /**
     * Called by the purchase manager when one row changes; the null check skips callbacks that
     * arrive before onCreate has found the list view.
     */
    @Override
    public void notifyItemChanged(int notifyItemChangedIndex) {
        if (mRecyclerView != null) {
            mRecyclerView.getAdapter().notifyItemChanged(notifyItemChangedIndex);
            // Recomputed on every change because a purchase can start or end the active
            // subscription that the result reports.
            setResult();
            updatePurchasesList();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        if (mRecyclerView != null) {
            mRecyclerView.getAdapter().notifyDataSetChanged();
            setResult();
            updatePurchasesList();
        }
    }

    /**
     * Shows the error text in place of the list when the adapter has no rows. The count includes
     * the pro row when that row is enabled, so in that case the list is never hidden.
     */
    void updatePurchasesList() {
        if (mRecyclerView.getAdapter().getItemCount() == 0) {
            mRecyclerView.setVisibility(View.GONE);
            mError.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mError.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_purchase);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorToolbarText));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.purchase_activity_title));
        }

        mRecyclerView = findViewById(R.id.list);
        mError = findViewById(R.id.error);

        // Paired with unregisterListener in onDestroy, so the manager's callbacks reach this
        // screen only while it exists.
        BetaphysicsApplication.get().getPurchaseManager().registerListener(this);
        // Set at once so that leaving right away still returns RESULT_OK when a subscription is
        // already active.
        setResult();

        CustomAdapter adapter = new CustomAdapter(BetaphysicsApplication.get().getPurchaseManager().getPurchasesList());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(adapter);

        // Picks the list or the error view for the initial rows, since no manager callback may
        // have arrived yet.
        updatePurchasesList();
    }

    /**
     * Reports through the activity result whether the manager has an active subscription:
     * RESULT_OK if so, otherwise RESULT_CANCELED. The caller reads it after this screen finishes.
     */
    private void setResult() {
        if (BetaphysicsApplication.get().getPurchaseManager().getActiveSubscription() != null) {
            setResult(Activity.RESULT_OK);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the manager stops calling into this activity once
        // it is torn down.
        BetaphysicsApplication.get().getPurchaseManager().unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The toolbar's up arrow, enabled in onCreate, logs a navigation event and closes the
            // screen. Returning true marks the item handled, while other items fall through to the
            // superclass.
            case android.R.id.home:
                BLog.event("mode", "action",
                        "type", "menu",
                        "select", "home",
                        "from", this.getClass().getSimpleName());

                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Adapter over its own copy of the SKU rows, taken once at construction. Each row's getRowType
     * picks the view type: 1 binds product data, 2 binds the fixed pro texts.
     */
    private class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.ItemViewHolder> {
        private final List<SkuRowData> mPurchasesList;

        CustomAdapter(List<SkuRowData> list) {
            mPurchasesList = new ArrayList<>(list);

            // When the pro row is enabled, a SkuRowData built without arguments is inserted
            // second, or first if there are no products; with products A and B the rows become A,
            // pro, B.
            if (BetaphysicsApplication.SHOW_PRO_IN_PURCHASES) {
                if (mPurchasesList.size() == 0) {
                    mPurchasesList.add(new SkuRowData());
                } else {
                    mPurchasesList.add(1, new SkuRowData());
                }
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            private final TextView title;
            private final TextView description;
            private final TextView price;
            private final ImageView skuIcon;
            private final Button button;

            ItemViewHolder(View v) {
                super(v);

                title = v.findViewById(R.id.title);
                price = v.findViewById(R.id.price);
                description = v.findViewById(R.id.description);
                skuIcon = v.findViewById(R.id.sku_icon);
                button = v.findViewById(R.id.state_button);
            }
        }

        @Override
        public CustomAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Both view types inflate the same row layout and differ only in binding; any other
            // row type throws, so getRowType must return 1 or 2.
            if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sku_details_row, parent, false);
                return new ItemViewHolder(view);
            } else if (viewType == 2) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sku_details_row, parent, false);
                return new ItemViewHolder(view);
            } else {
                throw new RuntimeException("No matching view type");
            }
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, final int position) {
            final SkuRowData data = mPurchasesList.get(position);
            if (holder.getItemViewType() == 1) {
                holder.title.setText(data.getTitle());
                holder.description.setText(data.getDescription());
                holder.price.setText(data.getPrice());

                // Gamma is the fallback for positions with remainder 3, and for remainder 2 when
                // the pro row is off.
                int skuIconId = R.drawable.sku_gamma_icon;
                // Icons cycle by position modulo 4: remainder 0 gets alpha, 1 beta, 2 beta only
                // with the pro row on, 3 gamma. Position 5 gives remainder 1 and so beta;
                // positions count the pro row too.
                switch (position % 4) {
                    case 0:
                        skuIconId = R.drawable.sku_alpha_icon;
                        break;
                    case 1:
                        skuIconId = R.drawable.sku_beta_icon;
                        break;
                    case 2:
                        if (BetaphysicsApplication.SHOW_PRO_IN_PURCHASES) {
                            skuIconId = R.drawable.sku_beta_icon;
                        }
                        break;
                    default:
                        break;
                }
                holder.skuIcon.setImageResource(skuIconId);

                // set button text
                if (data.getSkuType().equals("inapp")) {
                    holder.button.setText((data.getOwning() ? getString(R.string.purchase_button_text_own) : getString(R.string.purchase_button_text_buy)));
                } else { // subscription sku type
                    // With any subscription active, the owned subscription reads active if
                    // auto-renewing and renew if not, and every other subscription reads upgrade.
                    // With none active, all read subscribe.
                    if (BetaphysicsApplication.get().getPurchaseManager().getActiveSubscription() != null) {
                        if (data.getOwning()) {
                            if (data.isAutoRenewing()) {
                                holder.button.setText(R.string.purchase_button_text_active);
                            } else {
                                holder.button.setText(R.string.purchase_button_text_renew);
                            }
                        } else {
                            holder.button.setText(R.string.purchase_button_text_upgrade);
                        }
                    } else {
                        holder.button.setText(R.string.purchase_button_text_subscribe);
                    }
                }

                // The listener captures this row's data, logs the SKU with its owning and
                // auto-renew flags, then passes SKU, type and this activity to the manager to
                // start billing.
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BLog.event("mode", "action",
                                "type", "purchase_click",
                                "sku", data.getSku(),
                                "own", data.getOwning() ? "yes" : "no",
                                "autorenew", data.isAutoRenewing() ? "yes" : "no");
                        BetaphysicsApplication.get().getPurchaseManager().launchBillingFlow (data.getSku(), data.getSkuType(), PurchaseActivity.this);
                    }
                });
            } else if (holder.getItemViewType() == 2) {
                // Pro rows ignore their data and show fixed title, description, button text and
                // the pro launcher icon; the price view is not set here.
                holder.title.setText(getString(R.string.purchase_pro_title));
                holder.description.setText(getString(R.string.purchase_pro_description));
                holder.skuIcon.setImageResource(R.mipmap.ic_launcher_pro);
                holder.button.setText(getString(R.string.purchase_pro_button));
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BLog.event("mode", "action", "type", "purchase_pro_click");

                        // Opens the store page of the pro package, with setPackage limiting the
                        // intent to the store app instead of offering any handler of the link.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.evdavio.betaphysics.pro"));
                        i.setPackage("com.android.vending");
                        startActivity(i);
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The type comes from the row data, so the row inserted in the constructor gets the
            // pro binding through its own getRowType.
            return mPurchasesList.get(position).getRowType();
        }

        @Override
        public int getItemCount() {
            return mPurchasesList.size();
        }
    }
}
