/*
 * Ten selectable barcode symbologies: nine linear formats plus QRCode.
 */
package com.renvevel.tp300x_sdk;

public enum BarcodeTypes {
    UPCA,
    UPCE,
    JAN13_EAN13,
    JAN8_EAN8,
    CODE39,
    ITF,
    CODABAR,
    CODE93,
    CODE128,
    QRCode
}
