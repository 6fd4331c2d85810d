/*
 * Collects purchases added from inside the package and returns each caller a new list, so callers
 * cannot change the stored one.
 */
package com.telrobex.iap.play_v3;

import java.util.ArrayList;
import java.util.List;

/**
 * The items the user owns.
 */
public class Inventory {
    private final List<Purchase> purchases = new ArrayList<Purchase>();

    void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchases);
    }
}
