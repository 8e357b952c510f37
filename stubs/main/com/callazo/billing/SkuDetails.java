/*
 * Stand-in for the billing helper's SkuDetails (outside sample code, served by no registry): the
 * store's listing of one product.
 */
package com.callazo.billing;

public class SkuDetails {
    private final String productId;

    public SkuDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
