// Stand-in for Play Billing's SkuDetails: the SKU that is offered.
package com.android.billingclient.api;

public class SkuDetails {
    final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }
}
