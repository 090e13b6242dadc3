/*
 * Seventeen barcode start positions: no indent, then indents of one through sixteen characters.
 */
package com.renvevel.tp300x_sdk;

public enum BarcodeStartPosition {
    /**
     * Declaration order matches the indent, so each constant's ordinal equals its number of
     * indented characters.
     */
    No_Indent,
    Indent_1_Character,
    Indent_2_Character,
    Indent_3_Character,
    Indent_4_Character,
    Indent_5_Character,
    Indent_6_Character,
    Indent_7_Character,
    Indent_8_Character,
    Indent_9_Character,
    Indent_10_Character,
    Indent_11_Character,
    Indent_12_Character,
    Indent_13_Character,
    Indent_14_Character,
    Indent_15_Character,
    Indent_16_Character
}
