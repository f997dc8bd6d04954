/*
 * Stand-in for the Google Play Billing Library: only the members that GoogleBillingManager calls.
 * A registry here serves com.android.billingclient:billing, but only as an Android archive that
 * depends on a dozen more (Play services, androidx), which a plain Maven build leaves off its class
 * path, and it needs the Play Store's billing service, which isn't here. It answers unpaid (see
 * BillingClient).
 */
package com.android.billingclient.api;

public final class ProductDetails {

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }

    private final String productId;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails offer;

    /** For tests only, with BillingClient.registerProduct: the store's own products come from the store. */
    public ProductDetails(String productId, String title, String description, String formattedPrice) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.offer = new OneTimePurchaseOfferDetails(formattedPrice);
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        // Never null here, while the library returns null for a product with no one-time offer,
        // such as a subscription.
        return offer;
    }
}
