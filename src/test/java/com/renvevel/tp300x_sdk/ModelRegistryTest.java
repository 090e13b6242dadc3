/*
 * Checks the lookups from USB vendor and product ids to model names, support flags and paper
 * widths, including the fallbacks for unknown devices.
 */
package com.renvevel.tp300x_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModelRegistryTest {
	@Test
	public void knownModelsAreNamedSupportedAndSized() {
		assertEquals("USB TP300", ModelRegistry.getModelName(8137, 8194));
		assertTrue(ModelRegistry.isSupported(8137, 8194));
		assertEquals(PrinterWidth.PRINT_WIDTH_72MM, ModelRegistry.getPrinterWidth("USB TP300"));
		assertEquals(PrinterWidth.PRINT_WIDTH_48MM, ModelRegistry.getPrinterWidth("USB MTP120"));
	}

	@Test
	public void unknownDevicesAreUnnamedUnsupportedAndNarrow() {
		// A known vendor with an unknown product still gets an empty name and counts as
		// unsupported.
		assertEquals("", ModelRegistry.getModelName(8137, 300));
		assertEquals("", ModelRegistry.getModelName(1234, 100));
		assertFalse(ModelRegistry.isSupported(8137, 300));
		assertFalse(ModelRegistry.isSupported(1234, 100));
		// Model names that match nothing fall back to the 48 mm width.
		assertEquals(PrinterWidth.PRINT_WIDTH_48MM, ModelRegistry.getPrinterWidth("USB XYZ"));
	}
}
