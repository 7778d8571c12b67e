/* Part of the Play billing stand-in (not served here): the user owns nothing, so no sku has a purchase. */
package com.elberio.videolocker.billing;

public class Inventory {

    public Purchase getPurchase(String sku) {
        return null;
    }
}
