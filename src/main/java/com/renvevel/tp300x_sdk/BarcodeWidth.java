/*
 * Five barcode module width settings, Width_2 through Width_6.
 */
package com.renvevel.tp300x_sdk;

public enum BarcodeWidth {
    Width_2,
    Width_3,
    Width_4,
    Width_5,
    Width_6
}
