/*
 * Stand-in for the Google Play Billing Library: only the members that GoogleBillingManager calls.
 * A registry here serves com.android.billingclient:billing, but only as an Android archive that
 * depends on a dozen more (Play services, androidx), which a plain Maven build leaves off its class
 * path, and it needs the Play Store's billing service, which isn't here. It answers unpaid (see
 * BillingClient).
 */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {

    public static final class Product {
        final String productId;

        private Product(String productId) {
            this.productId = productId;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private String productId;

            public Builder setProductId(String productId) {
                this.productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                // The type is dropped here; the library keeps it and throws when a product is
                // built without one.
                return this;
            }

            public Product build() {
                return new Product(productId);
            }
        }
    }

    public static final class Builder {
        private List<Product> products;

        public Builder setProductList(List<Product> products) {
            this.products = products;
            return this;
        }

        public QueryProductDetailsParams build() {
            // A null or empty list builds here; the library throws.
            return new QueryProductDetailsParams(products);
        }
    }

    final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) {
        this.products = products;
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
