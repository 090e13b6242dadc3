/*
 * Four selectable QR code error-correction levels, Error_Level_1 through Error_Level_4.
 */
package com.renvevel.tp300x_sdk;

public enum QRErrorLevel {
    Error_Level_1,
    Error_Level_2,
    Error_Level_3,
    Error_Level_4
}
