/*
 * Two print widths, 48 mm and 72 mm, picked per model name by ModelRegistry.
 */
package com.renvevel.tp300x_sdk;

public enum PrinterWidth {
    PRINT_WIDTH_48MM, PRINT_WIDTH_72MM,
}
