/*
 * Checks the exact ESC/POS bytes that each print call writes to a connected 576-dot TP300x: text
 * and style commands, barcode and QR setup, raster images, paper cut and cash drawer. Each test
 * compares against UsbPrinters.received. That returns only the bytes written since its previous
 * call, so each assertion covers just the calls made after the last one.
 */
package com.renvevel.tp300x_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.Layout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PrintJobsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final NGXPOSPrinter printer = NGXPOSPrinter.getInstance();
	private final UsbPrinters usb = new UsbPrinters();
	private Activity activity;
	private UsbDevice device;

	@Before
	public void connectTp300x() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		device = UsbPrinters.attach(activity, "/dev/bus/usb/001/002", 8137, 8195, true);
		printer.initServices(activity, usb.handler);
		UsbPrinters.choose(activity, "USB TP300x");
	}

	/**
	 * Casts each int to a byte, so 0xff is stored as -1 and the expected arrays can be written
	 * with unsigned values.
	 */
	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	@Test
	public void textAndStylesSendTheirCommands() throws Exception {
		printer.printText("Hello");
		printer.setBoldStyle();
		printer.setUnderLine();
		printer.setDoubleWidthAndHeight();
		printer.setAlign(Layout.Alignment.ALIGN_CENTER);
		printer.setHorizontalTabPosition((byte) 8, (byte) 16);
		printer.resetAll();
		printer.setNormalStyle();
		// The text goes out raw. It is followed by ESC E 1 for bold, ESC - 2 for underline, GS !
		// 0x11 for double width and height, ESC a 1 to centre, and ESC D with 8, 16 and a closing
		// 0. Then come ESC @ to reset, and ESC E 0 with ESC - 0 for the normal style.
		assertArrayEquals(concat("Hello".getBytes(), bytes(0x1b, 0x45, 1, 0x1b, 0x2d, 2, 0x1d, 0x21, 0x11,
				0x1b, 0x61, 1, 0x1b, 0x44, 8, 16, 0, 0x1b, 0x40, 0x1b, 0x45, 0, 0x1b, 0x2d, 0)), UsbPrinters.received());
	}

	@Test
	public void emptyTextAndMissingPrinterAreRefused() throws Exception {
		assertThrows(Exception.class, () -> printer.printText(""));
		assertThrows(Exception.class, () -> printer.printText(null));
		// Empty and null text fail in the same way and report the same status.
		assertEquals("No text to print", usb.lastStatus());

		activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		ShadowLooper.idleMainLooper();
		assertThrows(Exception.class, () -> printer.printText("Hello"));
		assertEquals("Not connected to any USB printer", usb.lastStatus());
	}

	@Test
	public void barcodeSendsItsSettingsAndDigits() throws Exception {
		printer.printBarcode("012345678905", BarcodeTypes.UPCA, BarcodeWidth.Width_3, BarcodeHeight.Point_72,
				BarcodeTextPosition.Below_Barcode, BarcodeStartPosition.Indent_2_Character);
		// Indent_2_Character arrives as a 24-dot position in ESC $, low byte first. Then come
		// width 3, height 72, GS f 0, text below the bars as GS H 2, and GS k 65 with a length
		// byte of 12 before the digits.
		assertArrayEquals(concat(bytes(0x1b, 0x24, 24, 0, 0x1d, 0x77, 3, 0x1d, 0x68, 72, 0x1d, 0x66, 0,
				0x1d, 0x48, 2, 0x1d, 0x6b, 65, 12), "012345678905".getBytes()), UsbPrinters.received());
	}

	@Test
	public void qrCodeStoresItsLengthAndPrints() throws Exception {
		byte[] content = new byte[300];
		Arrays.fill(content, (byte) 'q');
		printer.printQRCode(new String(content), QRErrorLevel.Error_Level_2, BarcodeStartPosition.No_Indent);
		// The store command's length counts the 300 data bytes plus 3, and 303 is sent low byte
		// first as 47, 1 (47 + 256). A cell size of 10 and an error level byte of 49 come before
		// it, and the print command follows the data.
		assertArrayEquals(concat(bytes(0x1b, 0x24, 0, 0,
						0x1d, 0x28, 0x6b, 3, 0, 0x31, 0x43, 10,
						0x1d, 0x28, 0x6b, 3, 0, 0x31, 0x45, 49,
						0x1d, 0x28, 0x6b, 47, 1, 0x31, 0x50, 0x30), content,
				bytes(0x1d, 0x28, 0x6b, 3, 0, 0x31, 0x51, 0x30)), UsbPrinters.received());
	}

	/** A bitmap whose left part, leftWidth dots wide, is black and the rest white. */
	private static Bitmap halfBlack(int width, int leftWidth) {
		Bitmap bitmap = Bitmap.createBitmap(width, 8, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint black = new Paint();
		black.setColor(Color.BLACK);
		canvas.drawRect(0, 0, leftWidth, 8, black);
		return bitmap;
	}

	/** Eight raster rows of 576 dots, each with its GS v 0 header, and these 72 data bytes. */
	private static byte[] rows(byte[] row) {
		// GS v 0 with mode 0, 72 bytes across (576 dots) and one row high, so every dot row is
		// sent with its own header.
		byte[] header = bytes(29, 118, 48, 0, 72, 0, 1, 0);
		byte[][] all = new byte[16][];
		for (int i = 0; i < 8; i++) {
			all[2 * i] = header;
			all[2 * i + 1] = row;
		}
		return concat(all);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imagesPrintTheirDots() throws Exception {
		byte[] halfRow = new byte[72];
		// 288 black dots fill the first 36 bytes with 0xff.
		Arrays.fill(halfRow, 0, 36, (byte) 0xff);
		printer.printRasterImage(halfBlack(576, 288));
		assertArrayEquals(rows(halfRow), UsbPrinters.received());
		printer.printImage(halfBlack(576, 288));
		// For a full-width bitmap, printImage sends the same bytes as printRasterImage.
		assertArrayEquals(rows(halfRow), UsbPrinters.received());

		File logo = folder.newFile("logo.png");
		try (FileOutputStream out = new FileOutputStream(logo)) {
			halfBlack(288, 288).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		printer.printLogo(logo.getPath());
		byte[] centred = new byte[72];
		// The 288-dot logo is centred on 576 dots: (576 − 288) / 2 = 144 dots, which is 18 blank
		// bytes followed by 36 black ones.
		Arrays.fill(centred, 18, 54, (byte) 0xff);
		assertArrayEquals(rows(centred), UsbPrinters.received());

		File tiny = folder.newFile("tiny.png");
		try (FileOutputStream out = new FileOutputStream(tiny)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		printer.printLogo(tiny.getPath());
		// A new 4×4 ARGB_8888 bitmap is fully transparent, and as a logo it sends nothing at all.
		assertEquals(0, UsbPrinters.received().length);
		assertThrows(Exception.class, () -> printer.printRasterImage(null));
		assertThrows(Exception.class, () -> printer.printLogo(""));
		assertThrows(Exception.class, () -> printer.printLogo(null));
	}

	@Test
	public void cutAndCashDrawerSendTheirCommands() throws Exception {
		printer.paperCut();
		printer.paperFeedAndCut(3);
		printer.openCashDrawer();
		// Cut is GS V 0, and a feed of three sends three 0x0a before the cut. The drawer pulse
		// goes to pins 0 and 1, each with 25 and 255.
		assertArrayEquals(bytes(0x1d, 0x56, 0, 0x0a, 0x0a, 0x0a, 0x1d, 0x56, 0,
				0x1b, 0x70, 0, 0x19, 0xff, 0x1b, 0x70, 1, 0x19, 0xff), UsbPrinters.received());
	}
}
