/*
 * Drives the printer singleton through Robolectric's USB and dialog shadows: setup, choosing a
 * device from the list dialog, permission grants, and attach, detach and permission broadcasts.
 * Each test attaches fake devices and calls initServices. It then picks a row by its model name
 * and reads the handler's recorded messages or the bytes written to the fake connection. Every
 * test shares the same printer object, so setUp closes any device an earlier test left open.
 */
package com.renvevel.tp300x_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class NGXPOSPrinterTest {
	/**
	 * getInstance returns one shared object, so without the close in setUp the connection state
	 * would carry over between tests.
	 */
	private final NGXPOSPrinter printer = NGXPOSPrinter.getInstance();
	private final UsbPrinters usb = new UsbPrinters();
	private Activity activity;

	@Before
	public void setUp() {
		printer.closeUsbDevice();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void startReportsInitializedAndRequestsPermissions() {
		// initServices reports success through a status message and asks for the location and
		// storage permissions; a null activity or a null handler is rejected with
		// IllegalArgumentException.
		assertTrue(printer.initServices(activity, usb.handler));
		assertEquals("USB Printer is initialized OK", usb.lastStatus());
		assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)),
				new HashSet<>(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)));
		assertThrows(IllegalArgumentException.class, () -> printer.initServices(null, usb.handler));
		assertThrows(IllegalArgumentException.class, () -> printer.initServices(activity, null));
	}

	@Test
	public void choosingAPrinterConnectsItWithItsPaperWidth() throws Exception {
		UsbPrinters.attach(activity, "/dev/bus/usb/001/002", 8137, 100, true);
		// This device's vendor id is unknown, so the list shows only one row.
		UsbPrinters.attach(activity, "/dev/bus/usb/001/003", 1234, 5678, true);
		printer.initServices(activity, usb.handler);

		ListView list = UsbPrinters.showList(activity);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("USB MTP120", list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(0);
		assertEquals("USB MTP120", usb.last(NGXPOSPrinter.MESSAGE_DEVICE_NAME).getData().getString(NGXPOSPrinter.DEVICE_NAME));
		assertEquals(NGXPOSPrinter.STATE_CONNECTED, usb.last(NGXPOSPrinter.MESSAGE_STATE_CHANGE).arg1);
		// The MTP120 is a 48 mm model and gives 384-dot images; the TP300x chosen below switches
		// the same instance to 576.
		assertEquals(384, printer.getMaxImageWidth());
		printer.printText("Hi");
		assertArrayEquals("Hi".getBytes(), UsbPrinters.received());

		UsbPrinters.attach(activity, "/dev/bus/usb/001/004", 8137, 8195, true);
		// Choosing a second printer while the first one is open updates the image width.
		UsbPrinters.choose(activity, "USB TP300x");
		assertEquals(576, printer.getMaxImageWidth());
	}

	@Test
	public void choosingTheEmptyRowConnectsNothing() {
		printer.initServices(activity, usb.handler);
		ListView list = UsbPrinters.showList(activity);
		assertEquals("No Printers found", list.getAdapter().getItem(0));
		// last idles the main looper, so pending status messages arrive before the list is cleared
		// and cannot pollute the check below.
		usb.last(NGXPOSPrinter.MESSAGE_STATUS);
		usb.messages.clear();
		shadowOf(list).performItemClick(0);
		ShadowLooper.idleMainLooper();
		// The placeholder row is ignored: no message is sent, yet the dialog still closes.
		assertTrue(usb.messages.isEmpty());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void detachDisconnectsAndReattachReconnects() {
		UsbDevice device = UsbPrinters.attach(activity, "/dev/bus/usb/001/002", 8137, 100, true);
		printer.initServices(activity, usb.handler);
		UsbPrinters.choose(activity, "USB MTP120");

		// A detach broadcast for the open device drops the connection and reports STATE_NONE.
		activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		assertEquals(NGXPOSPrinter.STATE_NONE, usb.last(NGXPOSPrinter.MESSAGE_STATE_CHANGE).arg1);
		assertNull(printer.connection);

		// Attaching the same device again reconnects it without going back through the list.
		activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		assertEquals(NGXPOSPrinter.STATE_CONNECTED, usb.last(NGXPOSPrinter.MESSAGE_STATE_CHANGE).arg1);
		assertEquals("USB MTP120", usb.last(NGXPOSPrinter.MESSAGE_DEVICE_NAME).getData().getString(NGXPOSPrinter.DEVICE_NAME));
	}

	@Test
	public void grantedPermissionOpensTheChosenPrinter() throws Exception {
		UsbPrinters.attach(activity, "/dev/bus/usb/001/002", 8137, 100, true);
		UsbDevice device = UsbPrinters.attach(activity, "/dev/bus/usb/001/005", 8137, 200, false);
		printer.initServices(activity, usb.handler);
		UsbPrinters.choose(activity, "USB MTP120");
		// The MTP320 has no permission yet, so choosing it leaves no connection, reports
		// STATE_NONE, and makes printing fail with a status message.
		UsbPrinters.choose(activity, "USB MTP320");
		assertNull(printer.connection);
		assertEquals(NGXPOSPrinter.STATE_NONE, usb.last(NGXPOSPrinter.MESSAGE_STATE_CHANGE).arg1);
		assertThrows(Exception.class, () -> printer.printText("Early"));
		assertEquals("Not connected to any USB printer", usb.lastStatus());

		// The device is granted in the shadow first, then ACTION_USB_PERMISSION is broadcast to
		// open it; the looper idle lets that work finish before printing.
		shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
		activity.sendBroadcast(new Intent(NGXPOSPrinter.ACTION_USB_PERMISSION)
				.putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		ShadowLooper.idleMainLooper();
		printer.printText("Paid");
		assertArrayEquals("Paid".getBytes(), UsbPrinters.received());
	}

	@Test
	public void afterDestroyUsbEventsAreIgnored() {
		UsbDevice device = UsbPrinters.attach(activity, "/dev/bus/usb/001/002", 8137, 100, true);
		printer.initServices(activity, usb.handler);
		UsbPrinters.choose(activity, "USB MTP120");
		// After onActivityDestroy the USB receivers no longer react: a detach sends no message and
		// the connection stays set.
		printer.onActivityDestroy();
		usb.messages.clear();

		activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		ShadowLooper.idleMainLooper();
		assertTrue(usb.messages.isEmpty());
		assertNotNull(printer.connection);
	}
}
