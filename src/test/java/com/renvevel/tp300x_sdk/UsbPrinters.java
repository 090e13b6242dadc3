/*
 * Builds fake USB printers in Robolectric's UsbManager shadow, drives the printer's device-list
 * dialog, and records what the printer reports. Tests attach devices, call choose or showList,
 * then read the handler messages with last or the written bytes with received.
 */
package com.renvevel.tp300x_sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Test helper: Robolectric's USB shadows as a printer, and a handler that records messages. */
final class UsbPrinters {
	final List<Message> messages = new ArrayList<>();
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Android recycles a message once it has been handled, so a copy is kept.
			messages.add(Message.obtain(msg));
		}
	};

	static UsbDevice device(String name, int vendorId, int productId) {
		// Endpoint address 0x01 has the direction bit clear, so it is a bulk OUT endpoint for
		// writes, with 64-byte packets.
		UsbEndpoint endpoint = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
		usbInterface.setEndpoints(new Parcelable[]{endpoint});
		UsbConfiguration conf = new UsbConfiguration(1, "c", 0, 0);
		conf.setInterfaces(new Parcelable[]{usbInterface});
		return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "m", "p", "1",
				new UsbConfiguration[]{conf}, "serial", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
	}

	static UsbDevice attach(Activity activity, String name, int vendorId, int productId, boolean permission) {
		UsbDevice device = device(name, vendorId, productId);
		// permission decides whether the shadow reports the device as already granted.
		shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permission);
		return device;
	}

	/** Shows the device list and returns the dialog's ListView. */
	static ListView showList(Activity activity) {
		NGXPOSPrinter.getInstance().showDeviceList(activity);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Relies on the dialog's view being a LinearLayout whose second child is the device list.
		return (ListView) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1);
	}

	/** Chooses the list row with this model name, as a user does. */
	static void choose(Activity activity, String model) {
		ListView list = showList(activity);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// If no row matches, nothing is clicked and no error is raised.
			if (model.equals(list.getAdapter().getItem(i))) {
				shadowOf(list).performItemClick(i);
			}
		}
		// Idling runs the work that the click posted to the main looper before the caller checks
		// the result.
		ShadowLooper.idleMainLooper();
	}

	/** The bytes the printer has received since the last call. */
	static byte[] received() throws IOException {
		InputStream in = shadowOf(NGXPOSPrinter.getInstance().connection).getOutgoingDataStream();
		// available followed by read drains what is queued, so the next call sees only newer
		// writes.
		byte[] bytes = new byte[in.available()];
		in.read(bytes);
		return bytes;
	}

	String lastStatus() {
		return last(NGXPOSPrinter.MESSAGE_STATUS).getData().getString(NGXPOSPrinter.STATUS_TEXT);
	}

	Message last(int what) {
		// Idling first delivers any messages still queued for the handler.
		ShadowLooper.idleMainLooper();
		Message found = null;
		for (Message m : messages) {
			if (m.what == what) {
				// Each match overwrites the last one, so the most recent match is returned, or
				// null when none was recorded.
				found = m;
			}
		}
		return found;
	}
}
