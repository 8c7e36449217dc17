// Stand-in for Play Billing 8.0.0, for runs here only (see StandInBillingClient and the README).
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetailsList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
        this.productDetailsList = productDetailsList;
    }

    /**
     * Only found products come back; Play Billing's result also lists the products it could not
     * fetch.
     */
    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }
}
