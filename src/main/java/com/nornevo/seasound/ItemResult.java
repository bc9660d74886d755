/*
 * Carries an item request's outcome to its listener, which tests path for null.
 */
package com.nornevo.seasound;

/**
 * The end of an item request: the local path of the item's file, or null when it failed.
 */
final class ItemResult {
    final String path;

    ItemResult(String path) {
        this.path = path;
    }
}
