// Stand-in for Google Play Billing (a billing service, not rebuilt here): only the members this app calls.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    private List<String> _skus = new ArrayList<>();

    public static Builder newBuilder() { return new Builder(); }

    public List<String> getSkusList() { return _skus; }

    public static class Builder {
        private final SkuDetailsParams _params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            _params._skus = new ArrayList<>(skus);
            return this;
        }

        public Builder setType(String type) { return this; }

        public SkuDetailsParams build() { return _params; }
    }
}
