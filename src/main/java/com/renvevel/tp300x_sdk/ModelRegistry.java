/*
 * Maps USB vendor and product ids to printer model names, and model names to print widths. A
 * static multimap, filled once when the class loads, stores two ids per model name, vendor first,
 * and only getModelName searches it. isSupported checks its own fixed vendor and product lists
 * instead, so adding a model means updating both places. getPrinterWidth works on the name alone
 * and falls back to the 48 mm width.
 */
package com.renvevel.tp300x_sdk;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

/*
 *
 * Maintains hashMap of supported USB models.
 *
 */
public final class ModelRegistry {
	//holds key value pair as <modelName, [VendorId, productId]>
	private static Multimap models;

	static {
		// ArrayListMultimap keeps each key's values in insertion order, which getModelName relies
		// on: the first put for a name is read as the vendor id, the second as the product id.
		models = ArrayListMultimap.create();
		models.put("USB TP300", 8137);
		models.put("USB TP300", 8194);
		models.put("USB TP300x", 8137);
		models.put("USB TP300x", 8195);
		models.put("USB MTP320", 8137);
		models.put("USB MTP320", 200);
		models.put("USB MTP120", 8137);
		models.put("USB MTP120", 100);
	}

	/**
	 * @param vendorId
	 * @param productId
	 * @return name of the model related to productId and vendorId
	 */
	public static String getModelName(int vendorId, int productId) {
		String name = "";
		// Reads exactly two values per key, so a name given only one id would make the second
		// next() throw NoSuchElementException. Example: vendor 8137 with product 8195 matches only
		// "USB TP300x".
		for (Iterator<String> i = models.keySet().iterator(); i.hasNext(); ) {
			String key = i.next();
			Iterator<Integer> it = models.get(key).iterator();
			int modelVendorId = it.next();
			int modelProductId = it.next();
			if (modelProductId == productId && modelVendorId == vendorId) {
				name = key;
				break;
			}
		}

		return name;
	}
	/**
	 * checks whether app supports model
	 */
	public static boolean isSupported(int vendorId, int productId) {
		boolean isSupported = false;
		// Only one vendor id is accepted; any other vendor returns false without checking
		// products.
		ArrayList<Integer> vendors = new ArrayList<>(Collections.singletonList(8137));
		for (int id : vendors) {
			if (vendorId == id) {
				ArrayList<Integer> products = new ArrayList<>(Arrays.asList(100, 200, 8194, 0x11, 8195));
				for (int pid : products) {
					if (productId == pid) {
						isSupported = true;
						break;
					}

				}

			}
			// Stops scanning vendors once a product has matched.
			if (isSupported) {
				break;
			}
		}

		return isSupported;
	}

	public static PrinterWidth getPrinterWidth(String modelName) {
		PrinterWidth width;
		// A null name throws NullPointerException; names not listed fall to the default and get 48
		// mm, like the MTP120 group.
		switch (modelName) {
			case "USB MTP320":
			case "USB TP300x":
			case "USB TP300":
			case "USB MTP300":
				width = PrinterWidth.PRINT_WIDTH_72MM;
				break;
			case "USB MTP120":
			case "USB TP100":
				width = PrinterWidth.PRINT_WIDTH_48MM;
				break;
			default:
				width = PrinterWidth.PRINT_WIDTH_48MM;
				break;
		}
		return width;
	}
}
