/*
 * Keeps the purchase state of a fixed set of in-app products in step with Google Play Billing. The
 * subclass fills the product list through _addPurchases in the constructor. init builds the client
 * and connects; _getSkuDetails then loads product details into _sku and chains to _getPurchases,
 * which sets each product's purchased flag, acknowledges new purchases and runs the ready
 * callback. Purchases reported later by the client's listener take the same _updatePurchases path.
 */
package com.vs.zbilling;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import ru.dalvilix.safephotolite.App;

import java.util.ArrayList;
import java.util.List;

abstract public class BaseBilling {
    public BillingClient _billing;
    List<XPurchase> _purchases;
    List<SkuDetails> _sku;
    Runnable _ready;
    // Logging is disabled.
    void log(Object m) {
    }
    /**
     * Becomes true only after a successful purchases query has run the ready callback; it is null
     * before that.
     */
    public Boolean _isReady;
    /**
     * Called from the base constructor, before subclass field initializers run, so implementations
     * must not rely on their own fields.
     */
    protected abstract void _addPurchases(Context c, List<XPurchase> purchases);

    public BaseBilling(Context c, Runnable onReady) {
        log("BaseBilling");
        _ready = onReady;

        _purchases = new ArrayList<>();
        _sku = new ArrayList<>();

        _addPurchases(c, _purchases);
    }

    public void init(Context c) {
        // The client is built only once; later init calls reuse it and only reconnect.
        if (_billing == null)
            _billing = BillingClient.newBuilder(c).enablePendingPurchases().setListener((billingResult, purchases) -> {
                log("onPurchasesUpdated");
                log("getResponseCode: " + billingResult.getResponseCode());
                // Cancelled or failed flows leave every flag unchanged.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    return;

                _updatePurchases(purchases);
            }).build();

        _connect();
    }

    public boolean isPurchased(String id) {
        log("isPurchased");

        // The first entry whose SKU matches, ignoring case, decides the result; unknown SKUs count
        // as not purchased.
        for (XPurchase xp : _purchases)
            if (id.equalsIgnoreCase(xp.SKU))
                return xp.purchased;

        return false;
    }

    public void purchase(Activity a, String id) {
        // Nothing happens until the details query has filled _sku; the billing flow starts only
        // after the user confirms the dialog.
        for (SkuDetails sd : _sku)
            if (id.equalsIgnoreCase(sd.getSku())) {
                new _DlgOkCancelSkipW(a)
                        .message(R.string.restart_app)
                        .ok(() ->
                        _billing.launchBillingFlow(a, BillingFlowParams.newBuilder().setSkuDetails(sd).build())
                ).
                show();
            }
    }

    public void showBuyDlg(Activity a, String SKU, String extraMessage) {
        for (XPurchase p : _purchases)
            if (SKU.equalsIgnoreCase(p.SKU)) {
                String msg = p.onAskToPurchaseMessage;
                // Example: extra "Limit reached" and message "Buy to unlock" give "Limit
                // reached<br><br>Buy to unlock", which is shown as HTML.
                if (extraMessage != null && !extraMessage.isEmpty())
                    msg = extraMessage + "<br><br>" + msg;

                new _DlgOkCancelSkipW(a).title(App.getAppName(a)).messageHtml(msg).okBnName(R.string.buy).ok(() -> purchase(a, SKU)).cancelBnName(android.R.string.cancel).cancelable(true).show();
            }
    }


    public void onDestroy() {
        log("onDestroy: ");
        // Requires init to have run, since _billing is null before that.
        _billing.endConnection();
    }


    void _updatePurchases(List<Purchase> list) {
        log("_updatePurchases: ");
        log("purchases.size: purchases == null " + (list == null));

        if (list == null)
            return;

        log("purchases.size: " + list.size());

        for (Purchase p : list) {
            log(p.toString());

            for (XPurchase xp : _purchases)
                if (p.getSkus().get(0).equalsIgnoreCase(xp.SKU)) {
                    log("getPurchaseState: " + p.getPurchaseState());
                    xp.purchased = p.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
                    handlePurchase(p);
                    break;
                }
        }
    }

    void _getSkuDetails() {
        log("_getSkuDetails");

        List<String> ids = new ArrayList<>();
        for (XPurchase p : _purchases)
            ids.add(p.SKU);
        log("ids: " + ids);
        _billing.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(ids).setType(BillingClient.SkuType.INAPP).build(), (billingResult, list) -> {
            log("querySkuDetailsAsync");
            log("getResponseCode: " + billingResult.getResponseCode());
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                return;

            if (list == null)
                return;

            // Details must be in place before the purchases query, so the chain continues only
            // from here.
            _sku = list;
            log("list.size: " + list.size());
            _getPurchases();
        });
    }

    void _getPurchases() {
        _billing.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) -> {
            log("_getPurchases");
            log("getResponseCode: " + billingResult.getResponseCode());
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                return;

            _updatePurchases(purchases);

            // Runs each time this query succeeds, at most once per init call; a failed query never
            // signals readiness.
            _ready.run();
            _isReady = true;
        });
    }

    void _connect() {
        log("_connect");

        log("_billing.getConnectionState()" + _billing.getConnectionState());

        // A new connection is opened only when the client is disconnected; otherwise details are
        // requested at once.
        if (_billing.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED)
            _billing.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    log("onBillingSetupFinished");
                    // Continues without checking the setup result; the details query checks its
                    // own response code.
                    _getSkuDetails();
                }

                @Override
                public void onBillingServiceDisconnected() {
                    log("onBillingServiceDisconnected");
                }
            });
        else {
            log("_connectconnected!!");
            _getSkuDetails();
        }
    }

    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // The acknowledgement result is ignored; a purchase that is still unacknowledged comes
            // back through _updatePurchases on the next query and is acknowledged again.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                _billing.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {});
            }
        }
    }
}
