// Stand-in for Play's billing service, for runs here only: Play is not rebuilt. It sells the
// subscriptions of stubs/billing/catalogue.tsv and answers unpaid: a purchase ends USER_CANCELED unless
// a test's own call to markPaid has marked that product paid. Answers arrive on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInBillingClient extends BillingClient {
    private static final Map<String, ProductDetails> CATALOGUE = load(Path.of("stubs/billing/catalogue.tsv"));
    private static final Set<String> PAID = ConcurrentHashMap.newKeySet();
    private static final Map<String, Purchase> PURCHASES = new ConcurrentHashMap<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean connected;

    StandInBillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For a test's own call only: from now on, purchases of this product are paid. */
    public static void markPaid(String productId) {
        PAID.add(productId);
    }

    private static Map<String, ProductDetails> load(Path file) {
        Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
        try {
            for (String line : Files.readAllLines(file)) {
                String[] f = line.split("\t");
                if (!line.startsWith("#") && f.length == 4) {
                    catalogue.put(f[0], new ProductDetails(f[0], f[1], Long.parseLong(f[2]), f[3]));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return catalogue;
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, "");
    }

    @Override
    public boolean isReady() {
        return connected;
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        main.post(() -> {
            connected = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    @Override
    public void endConnection() {
        connected = false;
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.productList) {
            ProductDetails d = CATALOGUE.get(p.productId);
            // Only subscriptions are ever found, so a catalogue id asked for as another type gives
            // nothing, where Play would look it up under that type.
            if (d != null && ProductType.SUBS.equals(p.productType)) found.add(d);
        }
        main.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), new QueryProductDetailsResult(found)));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingFlowParams.ProductDetailsParams wanted = params.productDetailsParamsList.get(0);
        String id = wanted.productDetails.getProductId();
        ProductDetails known = CATALOGUE.get(id);
        if (known == null || !known.getSubscriptionOfferDetails().get(0).getOfferToken().equals(wanted.offerToken)) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        if (PAID.contains(id)) {
            Purchase purchase = new Purchase(id, UUID.randomUUID().toString());
            PURCHASES.put(purchase.getPurchaseToken(), purchase);
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(purchase)));
        } else {
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        }
        return result(BillingResponseCode.OK);
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        // The query's type is ignored, and every purchase made by any client since start comes
        // back, acknowledged or not, where Play returns only the user's purchases of that type.
        List<Purchase> owned = new ArrayList<>(PURCHASES.values());
        main.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned));
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = PURCHASES.get(params.purchaseToken);
        if (purchase != null) purchase.acknowledged = true;
        int code = purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK;
        main.post(() -> listener.onAcknowledgePurchaseResponse(result(code)));
    }
}
