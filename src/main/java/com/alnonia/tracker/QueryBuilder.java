/*
 * Builds the query-string fragments for tracking hits. buildQuery turns key–value pairs into
 * "&key=value" text, and appendOrder and appendProduct write an order's fields and its products in
 * a "::" and ",," format. appendOrder ends with an empty "&gsproducts=" parameter, so a caller
 * adds the product text right after it.
 */
package com.alnonia.tracker;

import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

final class QueryBuilder {
    /**
     * Keys are appended raw and only values are encoded; e.g. pairs ("a","x y") and ("b","") give
     * "&a=x%20y", since empty or null values are skipped.
     */
    public static String buildQuery(ArrayList<Pair<String, String>> bundle) {
        StringBuilder builder = new StringBuilder();
        for (Pair<String, String> pair : bundle) {
            if (pair.second == null || pair.second.length() == 0) continue;
            builder.append("&");
            builder.append(pair.first);
            builder.append("=");
            builder.append(encode(pair.second));
        }
        return builder.toString();
    }

    static String encode(String s) {
        try {
            // URLEncoder writes spaces as "+", which are turned into "%20"; a literal plus was
            // already encoded as "%2B", so it is unaffected.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    static void appendOrder(StringBuilder queryBuilder, AlnoniaOrder order) {
        queryBuilder.append("&gsorderid=");
        queryBuilder.append(encode(order.orderId));
        queryBuilder.append("&gstotal=");
        // Without a positive total it is summed from the products whose quantity and unit price are
        // given; e.g. 4 items at 2.5 give gstotal=10.0.
        if (order.total > 0) {
            queryBuilder.append(order.total);
        } else {
            // No explicit total: sum up the products
            double total = 0.0;
            for (AlnoniaProduct product : order.products) {
                if (product.quantity > 0 && product.unitPrice >= 0)
                    total += product.unitPrice * product.quantity;
            }
            queryBuilder.append(total);
        }
        // gsquan comes from order.getQuantity(), while gscur is written without encoding.
        queryBuilder.append("&gsquan=");
        queryBuilder.append(order.getQuantity());
        queryBuilder.append("&gscur=");
        queryBuilder.append(order.currency);
        // The value of gsproducts is left open for the product entries.
        queryBuilder.append("&gsproducts=");
    }

    /**
     * Each entry starts with the encoded order id, so a product can be matched to its order.
     */
    static void appendProduct(StringBuilder queryBuilder, AlnoniaProduct product, AlnoniaOrder order) {
        // Fields are joined by ",," and keys by "::"; the text values are encoded.
        queryBuilder.append("orderid::").append(encode(order.orderId));
        if (product.name != null && product.name.length() != 0)
            queryBuilder.append(",,name::").append(encode(product.name));
        if (product.sku != null && product.sku.length() != 0)
            queryBuilder.append(",,sku::").append(encode(product.sku));
        // The numeric block is written if either quantity or unit price is non-negative; price is
        // their product, e.g. 3 units at a unit price of 2 give 6.
        if (product.quantity >= 0 || product.unitPrice >= 0) {
            queryBuilder.append(",,quantity::").append(product.quantity)
                    .append(",,unitPrice::").append(product.unitPrice)
                    .append(",,price::").append(product.unitPrice * product.quantity);
            if (product.category != null && product.category.length() != 0) {
                queryBuilder.append(",,category::").append(encode(product.category));
            }
            // Currency is written raw and only inside the numeric block, so it is absent when that
            // block is skipped.
            queryBuilder.append(",,currency::").append(product.currency);
        }
    }
}
