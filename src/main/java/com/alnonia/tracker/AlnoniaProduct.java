/*
 * Plain product fields read when trackOrder builds gsproducts; a new product has unitPrice and
 * quantity at -1.
 */
package com.alnonia.tracker;

/**
 * One product of an AlnoniaOrder. A negative quantity or unit price means it is not given.
 */
public final class AlnoniaProduct {
    public String name;
    public String sku;
    public String category;
    public String currency;
    public double unitPrice = -1;
    public int quantity = -1;
}
