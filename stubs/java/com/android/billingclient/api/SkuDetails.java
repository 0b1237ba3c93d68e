// Stand-in for Google Play Billing (a billing service, not rebuilt here): only the members this app calls.
package com.android.billingclient.api;

public class SkuDetails {
    private final String _sku;

    SkuDetails(String sku) { _sku = sku; }

    public String getSku() { return _sku; }
}
