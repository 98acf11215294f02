/*
 * Mutable holder for a single string.
 */
package com.alnonia.tracker;

final class TextHolder {
    /**
     * Starts empty rather than null.
     */
    String text = "";
}
