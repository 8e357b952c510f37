/*
 * Stand-in for the billing helper's Purchase (outside sample code, served by no registry): one
 * product the store says the user owns, with the developer payload given when it was bought.
 */
package com.callazo.billing;

public class Purchase {
    private final String itemType;
    private final String productId;
    private final String developerPayload;

    public Purchase(String itemType, String productId, String developerPayload) {
        this.itemType = itemType;
        this.productId = productId;
        this.developerPayload = developerPayload;
    }

    public String getItemType() {
        return itemType;
    }

    public String getProductId() {
        return productId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase(" + itemType + "):" + productId;
    }
}
