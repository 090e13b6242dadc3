/*
 * Reacts to three USB broadcasts for one NGXPOSPrinter: a permission result, a device being
 * attached, and a device being detached. Connecting and disconnecting happen only for devices
 * whose first interface is of printer, CDC data or communications class. A granted permission
 * connects at once. An attach reconnects only when the model name equals the printer's
 * previousDeviceName. A detach tears down the connection only for the printer's current device.
 * All state lives on the shared printer object, which this receiver reads and writes directly.
 */
package com.renvevel.tp300x_sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.widget.Toast;

final class UsbEventReceiver extends BroadcastReceiver {
	private NGXPOSPrinter printer;
	UsbEventReceiver(NGXPOSPrinter printer) {
		this.printer=printer;
	}

	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// A broadcast without an action only shows a short toast and is otherwise ignored.
		if (action == null) {
			Toast.makeText(context, "Action found null", Toast.LENGTH_SHORT).show();
			return;
		}
		switch (action) {
			case NGXPOSPrinter.ACTION_USB_PERMISSION:
				synchronized (this) {
					UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					// Permission counts as denied when the extra is absent.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (usbDevice != null && (usbDevice.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER
								|| usbDevice.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA
								|| usbDevice.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_COMM)) {
							printer.connectUsbDevice();
						}
					} else {
						// usbDevice may be null here, and string concatenation then prints it as
						// null.
						Toast.makeText(printer.contextHolder.getContext(),"permission denied for device " + usbDevice, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case UsbManager.ACTION_USB_DEVICE_ATTACHED:
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				// Only interface 0 is inspected; a device whose first interface has another class
				// is ignored.
				int interfaceClass = device.getInterface(0).getInterfaceClass();
				if ((interfaceClass == UsbConstants.USB_CLASS_PRINTER || interfaceClass == UsbConstants.USB_CLASS_CDC_DATA || interfaceClass == UsbConstants.USB_CLASS_COMM)) {
					if (ModelRegistry.isSupported(device.getVendorId(), device.getProductId())) {
						String modelName = ModelRegistry.getModelName(device.getVendorId(), device.getProductId());
						// Auto-reconnects only the model last used; any other supported printer
						// that gets plugged in is left alone.
						if (modelName.equals(printer.previousDeviceName)) {
							printer.usbDevice = device;
							printer.updateDeviceName(modelName);
							printer.connectUsbDevice();
							Log.i("NGX", "Printer Connected");
						}
					}
				}

				break;
			case UsbManager.ACTION_USB_DEVICE_DETACHED:

				device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				// The null check keeps a detach broadcast without a device from failing in the
				// interface lookup below.
				if (device != null) {
					interfaceClass = device.getInterface(0).getInterfaceClass();
					if (interfaceClass == UsbConstants.USB_CLASS_PRINTER
							|| interfaceClass == UsbConstants.USB_CLASS_CDC_DATA
							|| interfaceClass == UsbConstants.USB_CLASS_COMM
                            ) {
						if (ModelRegistry.isSupported(device.getVendorId(), device.getProductId())) {
							// Only the current printer itself disconnects it.
							if (device.equals(printer.usbDevice)) {
								// Resets the shown name and the state before releasing the
								// connection, then tells the user with a toast and a log line.
								printer.updateDeviceName("device_name");
								printer.setState(NGXPOSPrinter.STATE_NONE);
								printer.closeUsbDevice();
								Toast.makeText(printer.contextHolder.getContext(),"Printer Disconnected",Toast.LENGTH_LONG).show();
								Log.i("NGX", "Printer Disconnected");

							}
						}
					}
				}
				break;
			default:
				break;
		}
	}
}
