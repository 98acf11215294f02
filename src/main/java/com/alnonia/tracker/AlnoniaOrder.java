/*
 * Carries one order and its products to trackOrder; getQuantity gives the gsquan count.
 */
package com.alnonia.tracker;

import java.util.ArrayList;

/**
 * An order handed to AlnoniaWebDissector.trackOrder. A total that is not positive is summed from
 * the products.
 */
public final class AlnoniaOrder {
    public String orderId;
    public double total;
    public String currency;
    public ArrayList<AlnoniaProduct> products = new ArrayList<>();

    /**
     * The number of items, summed over the products whose quantity is given.
     */
    public int getQuantity() {
        int quantity = 0;
        for (AlnoniaProduct product : products) {
            // Zero and the -1 default are both skipped, so quantities 2, -1 and 1 give 3.
            if (product.quantity > 0)
                quantity += product.quantity;
        }
        return quantity;
    }
}
