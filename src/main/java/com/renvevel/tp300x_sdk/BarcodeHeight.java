/*
 * Eight barcode height choices, Point_24 through Point_192, rising by 24.
 */
package com.renvevel.tp300x_sdk;

public enum BarcodeHeight {
    Point_24,
    Point_48,
    Point_72,
    Point_96,
    Point_120,
    Point_144,
    Point_168,
    Point_192
}
