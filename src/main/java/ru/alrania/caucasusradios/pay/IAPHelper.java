/*
 * Wraps a Play Billing client for in-app products. The constructor builds the client with this
 * object as its purchase listener and starts connecting at once. When setup succeeds, it queries
 * details for the given SKUs asynchronously and owned purchases synchronously, and reports each
 * result to the IAPHelperListener. When setup fails, only the purchase callback fires, with null.
 * New purchases arrive through onPurchasesUpdated, which acknowledges unacknowledged ones and
 * reports each completed purchase; endConnection closes the client.
 */
package ru.alrania.caucasusradios.pay;

import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.HashMap;
import java.util.List;

/**
 * Connects to Google Play Billing and reports the SKU details and the user's in-app purchases.
 */
public class IAPHelper implements PurchasesUpdatedListener {
    private final BillingClient billingClient;
    private final IAPHelperListener listener;
    private final List<String> skuList;

    public IAPHelper(Context context, IAPHelperListener listener, List<String> skuList) {
        this.listener = listener;
        this.skuList = skuList;
        // The billing library requires enablePendingPurchases before build, and setListener routes
        // purchase updates to onPurchasesUpdated in this class.
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // Connecting inside the constructor means callbacks can arrive soon after construction, so
        // the listener must be ready before the helper is created.
        startConnection();
    }

    private void startConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Both queries run only after a successful setup. The purchase callback fires
                // inside getPurchases itself, while the SKU callback comes later from the async
                // query.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    getSkuDetails();
                    getPurchases();
                } else {
                    // магазин недоступен: покупок нет
                    listener.onPurchasehistoryResponse(null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void getSkuDetails() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                // The map is sent on every response and is empty when the query fails or returns
                // no list. Keys are SKU ids, with one entry for each product from skuList that the
                // store returns.
                HashMap<String, SkuDetails> skuDetailsHashMap = new HashMap<>();
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    for (SkuDetails skuDetails : list) {
                        skuDetailsHashMap.put(skuDetails.getSku(), skuDetails);
                    }
                }
                listener.onSkuListResponse(skuDetailsHashMap);
            }
        });
    }

    private void getPurchases() {
        // null, если магазин не ответил
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        // The list is passed on unchanged, so the listener can receive null both here and after a
        // failed setup.
        listener.onPurchasehistoryResponse(result.getPurchasesList());
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A cancelled or failed purchase flow reports a non-OK code and is ignored. A pending
        // purchase is skipped until a later update reports it as PURCHASED.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Play Billing refunds purchases that stay unacknowledged, so only those not
                    // yet acknowledged get a request.
                    if (!purchase.isAcknowledged()) {
                        acknowledgePurchase(purchase);
                    }
                    // The purchase is reported without waiting for acknowledgement, because
                    // acknowledgePurchase only starts an async request.
                    listener.onPurchaseCompleted(purchase);
                }
            }
        }
    }

    private void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            }
        });
    }

    public void endConnection() {
        billingClient.endConnection();
    }

    public interface IAPHelperListener {
        void onSkuListResponse(HashMap<String, SkuDetails> skuDetailsHashMap);

        void onPurchasehistoryResponse(List<Purchase> purchases);

        void onPurchaseCompleted(Purchase purchase);
    }
}
