// Stand-in for Google Play Billing (a billing service, not rebuilt here): only the members this app calls.
package com.android.billingclient.api;

public class BillingResult {
    private final int _responseCode;

    BillingResult(int responseCode) { _responseCode = responseCode; }

    public int getResponseCode() { return _responseCode; }
}
