package com.callazo.billing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a block of information about in-app items.
 */
public class Inventory {
    /**
     * Both maps are keyed by product ID. Adding a second entry with the same ID replaces the
     * first.
     */
    Map<String, SkuDetails> skus = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public Inventory() { }

    /** Returns the listing details for an in-app product. */
    public SkuDetails getSkuDetails(String sku) {
        return skus.get(sku);
    }

    /** Returns purchase information for a given product, or null if there is no purchase. */
    @SuppressWarnings("unused")
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /** Returns whether or not there exists a purchase of the given product. */
    @SuppressWarnings("SameParameterValue")
    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    /** Return whether or not details about the given product are available. */
    @SuppressWarnings("unused")
    public boolean hasDetails(String sku) {
        return skus.containsKey(sku);
    }

    /**
     * Erase a purchase (locally) from the inventory, given its product ID. This just
     * modifies the Inventory object locally and has no effect on the server! This is
     * useful when you have an existing Inventory object which you know to be up to date,
     * and you have just consumed an item successfully, which means that erasing its
     * purchase data from the Inventory you already have is quicker than querying for
     * a new Inventory.
     */
    @SuppressWarnings("unused")
    public void erasePurchase(String sku) {
        // Erasing an ID that is not present leaves the inventory unchanged.
        if (purchases.containsKey(sku)) {
            purchases.remove(sku);
        }
    }

    /** Returns a list of all owned product IDs. */
    public List<String> getAllOwnedSkus() {
        // Returns a copy, so callers may modify it without touching the inventory.
        return new ArrayList<String>(purchases.keySet());
    }

    /** Returns a list of all owned product IDs of a given type */
    public List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<String>();
        for (Purchase p : purchases.values()) {
            // Lists only the IDs of purchases whose item type equals the given type exactly.
            if (p.getItemType().equals(itemType)) result.add(p.getProductId());
        }
        return result;
    }

    /** Returns the listing details of all products. */
    public Collection<SkuDetails> getSkus() { return skus.values(); }

    /**
     * Like getSkus, this returns the live map view, not a copy. Removals through it change the
     * inventory.
     */
    public Collection<Purchase> getPurchases() { return purchases.values(); }

    public void setSkus(List<SkuDetails> details)
    {
        for (SkuDetails d : details) addSkuDetails(d);
    }

    @SuppressWarnings("SameParameterValue")
    public void setPurchases(List<Purchase> purches)
    {
        for (Purchase p : purches) addPurchase(p);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchases.values());
    }

    void addSkuDetails(SkuDetails d) {
        skus.put(d.getProductId(), d);
    }

    void addPurchase(Purchase p) {
        purchases.put(p.getProductId(), p);
    }
}
