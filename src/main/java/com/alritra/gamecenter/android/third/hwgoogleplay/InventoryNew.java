package com.alritra.gamecenter.android.third.hwgoogleplay;

/** SP2 in memory: the paid purchases not yet consumed, by purchase token. */
public class InventoryNew extends Inventory {
    private static final InventoryNew sInventory = new InventoryNew();

    public static InventoryNew getInventory() {
        return sInventory;
    }

    public void removePurchase(String key) {
        getmPurchaseMap().remove(key);
    }
}
