package com.renvevel.tp300x_sdk;

import android.hardware.usb.UsbDevice;
import android.view.View;
import android.widget.AdapterView;

final class DeviceClickListener implements AdapterView.OnItemClickListener {
	private NGXPOSPrinter printer;
	DeviceClickListener(NGXPOSPrinter printer) {
		this.printer=printer;
	}

	public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
		try {
			printer.closeUsbDevice();
			// The position must index both devices and deviceAdapter in step; a stale position
			// throws IndexOutOfBoundsException, which is caught below.
			printer.usbDevice = (UsbDevice) printer.devices.get(position);
			String modelName = (String) printer.deviceAdapter.getItem(position);
			printer.updateDeviceName(modelName);
			printer.setPrinterWidth(ModelRegistry.getPrinterWidth(modelName));
			printer.connectUsbDevice();
		} catch (IndexOutOfBoundsException ob) {
			ob.printStackTrace();
		}
		// The dialog closes whether or not the selection succeeded.
		printer.dialog.cancel();
	}
}
