// Stand-in for Play Billing 8.0.0, for runs here only (see StandInBillingClient and the README).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult result);
}
