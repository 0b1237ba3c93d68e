// Stand-in for Google Play Billing (a billing service, not rebuilt here): only the members this app calls.
package com.android.billingclient.api;

public class Purchase {
}
