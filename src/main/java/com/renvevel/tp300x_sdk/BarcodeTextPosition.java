/*
 * Four choices for where a barcode's readable text prints, if at all.
 */
package com.renvevel.tp300x_sdk;

public enum BarcodeTextPosition {
    No_Print,
    Above_Barcode,
    Below_Barcode,
    Above_And_Below_Barcode
}
