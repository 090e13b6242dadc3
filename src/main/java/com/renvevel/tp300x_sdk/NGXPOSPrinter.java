/*
 * Drives USB receipt printers through one process-wide instance. initServices stores the Context
 * and optional Handler, builds the permission PendingIntent and registers usbEventReceiver;
 * showDeviceList then lists supported devices in a dialog. Choosing a device leads to
 * connectUsbDevice, which calls openUsbDevice to find a bulk OUT endpoint and open it, or to ask
 * for permission, and reports the result as the state. Print methods fill byte arrays held in the
 * shared commands object, or build raster rows from bitmaps, and hand them to sendBytes, which
 * writes them to the endpoint in blocks of at most 1024 bytes. Status text, device name and state
 * changes reach the Handler as Messages.
 */
package com.renvevel.tp300x_sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.primitives.Bytes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class NGXPOSPrinter {
    // Message types sent from the NGXPrinter Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_STATUS = 5;
    // Key names received from the NGXPrinter Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String STATUS_TEXT = "status_text";
    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0; // we're doing nothing
    public static final int STATE_CONNECTED = 1; // now connected to a device

    /**
     * Created eagerly, and the constructor is private, so getInstance is the only way to reach the
     * printer state.
     */
    private static final NGXPOSPrinter instance = new NGXPOSPrinter();

    /**
     * Setters below change bytes inside these arrays in place, so a byte written by one call stays
     * until another call overwrites it.
     */
    private PrinterCommands commands = new PrinterCommands();
    final ContextHolder contextHolder = new ContextHolder(this);
    Handler handler = null;

    /**
     * updateDeviceName moves the current value into previousDeviceName before replacing it.
     */
    String deviceName = "";
    UsbDevice usbDevice = null;
    String previousDeviceName = "";
    /**
     * Raster target width in dots: 576 by default, or 384 after setPrinterWidth(PRINT_WIDTH_48MM);
     * image methods scale to it.
     */
    int paperWidth = 576;
    private int state;
    /**
     * Non-null only after openUsbDevice opened the device; connectUsbDevice derives the state from
     * it and sendBytes writes through it.
     */
    UsbDeviceConnection connection;
    UsbInterface usbInterface = null;
    /**
     * sendBytes throws when this is null, so it acts as the "ready to write" flag.
     */
    UsbEndpoint endpoint = null;
    /**
     * Built in initServices; openUsbDevice needs it when it has to request permission, so
     * initServices must run first.
     */
    private PendingIntent permissionIntent;
    ArrayAdapter deviceAdapter;
    static final String ACTION_USB_PERMISSION =
            "com.android.example.USB_PERMISSION";
    /**
     * Filled in step with deviceAdapter by showDeviceList, so adapter position N matches devices
     * entry N; the "No Printers found" placeholder has no matching entry.
     */
    List devices;


    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> av, View v, int pos, long id)
        {
            String name = ((TextView) v).getText().toString();
            Log.i("NGX", "NGX Printer Selected - " + (name));

            if (!name.contains("No Printer")) {
                closeUsbDevice();
                updateDeviceName(name);
                if (devices.get(pos) instanceof UsbDevice) {
                    usbDevice = (UsbDevice) devices.get(pos);
                    connectUsbDevice();
                }
                if (state == STATE_CONNECTED) {
                    postStatus("NGX USB Printer connected - "+deviceName);
                }

            } else
                postStatus("No NGX USB Printer Found");

            dialog.dismiss();
        }
    };

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                boolean success = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (success) {
                    connectUsbDevice();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)
                    && usbDevice != null && usbDevice.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))) {
                closeUsbDevice();
                if (previousDeviceName.equals(deviceName)) {
                    deviceName = "";
                    previousDeviceName = "";
                }

                setState(STATE_NONE);
            }
        }
    };

    /**
     * Registered three times in initServices, once per action, and removed in onActivityDestroy;
     * unregisterReceiver drops all filters of a receiver at once.
     */
    private final UsbEventReceiver usbEventReceiver = new UsbEventReceiver(this);

    /**
     * Holds the dialog from the latest showDeviceList call; each call replaces it.
     */
    AlertDialog dialog;

    /**
     * resetState leaves no handler and STATE_NONE until initServices or setHandler runs.
     */
    private NGXPOSPrinter() {
        resetState();
    }

    /**
     * The handler is stored before delegating so the "initialized" status posted by the other
     * overload already reaches it.
     */
    public boolean initServices(Context context, Handler handler)
    {
        if (handler == null) {
            throw new IllegalArgumentException("Handler cannot be Null");
        }
        this.handler = handler;
        return  initServices(context);
    }
    /**
     * Registers usbEventReceiver for permission, attach and detach broadcasts and posts an "initialized" status
     * before asking for runtime permissions.
     */
    public boolean initServices(Context context)
    {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be Null");
        }
        // Every later system call in this class goes through this held Context, so showDeviceList
        // and openUsbDevice depend on it being set here or by setContext.
        this.contextHolder.setContext(context);
        // The broadcast carries ACTION_USB_PERMISSION, so the user's answer arrives at
        // usbEventReceiver through the filter registered next.
        this.permissionIntent = PendingIntent.getBroadcast(this.contextHolder.getContext(), 0, new Intent(ACTION_USB_PERMISSION), 0);
        this.contextHolder.getContext().registerReceiver(this.usbEventReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        this.contextHolder.getContext().registerReceiver(this.usbEventReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        this.contextHolder.getContext().registerReceiver(this.usbEventReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));

        String status = "USB Printer is initialized OK";
        // Posted before the permission check, and only if a handler is already set.
        postStatus(status);

        // Request location and storage permissions on runtime-permission platforms
        Activity activity = (Activity) context;
        // Runtime permissions exist only above API 22; older platforms grant them at install, so
        // nothing is asked there.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // checkSelfPermission returns 0 when granted and -1 when denied, so the sum is 0 only
            // if all four are granted; two denials give -2.
            int permissionCheck = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            permissionCheck += activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            permissionCheck += activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionCheck += activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != 0) {
                // The result goes to the Activity's onRequestPermissionsResult; this method does
                // not wait for it and still returns true.
                activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1001); //Any number
            }
        } else {
            Log.d("NGX", "checkBTPermissions: No need to check permissions. SDK version < LOLLIPOP.");
        }


        // Every path that does not throw ends here, so the return value is always true.
        return true;
    }

    /**
     * Set Android Context (Activity to which the USB printer events / Broadcast messages will be sent to).
     * @param context - Android Context.
     */
    public void setContext(Context context) {
        // Replaces the Context used for system services, receivers and dialogs; receivers
        // registered on the old Context are not moved.
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be Null");
        }
        this.contextHolder.setContext(context);
    }

    /**
     * Set Handler for USB printer events. Once this handler is registered, all messages from the NGX library will be
     * by making calls to handleMessage() in the registered handler.
     * @param handler - handler.
     */
    public void setHandler(Handler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("Handler cannot be Null");
        }
        this.handler = handler;
    }

    /**
     * Drops the handler, so later status and state messages go nowhere; the USB connection is left
     * as it is.
     */
    private void resetState() {
        this.handler = null;
        this.state = STATE_NONE;
    }

    public static NGXPOSPrinter getInstance() {
        return instance;
    }

    /**
     * Uses the held Context for the USB service and views, so initServices or setContext must come
     * first; the Activity is used only by the dialog builder.
     */
    public void showDeviceList(Activity activity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Both lists are rebuilt on each call, which keeps their indexes aligned with the current
        // scan.
        devices = new ArrayList();
        deviceAdapter = new PrinterDeviceAdapter(this, contextHolder.getContext(), android.R.layout.simple_list_item_1);

        UsbManager usbManager = (UsbManager) contextHolder.getContext().getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while(deviceIterator.hasNext()){
            UsbDevice device = deviceIterator.next();
            // Only devices whose vendor and product IDs ModelRegistry accepts are listed; others
            // are just logged.
            if (ModelRegistry.isSupported(device.getVendorId(), device.getProductId())) {
                String model = ModelRegistry.getModelName(device.getVendorId(), device.getProductId());
                Log.i("NGX", "NGX Printer - : " + model);
                deviceAdapter.add(model);
                devices.add(device);
            }
            else {
                Log.i("NGX", "NON - NGX Printer - : VID: " + device.getVendorId() + " PID: " + device.getProductId());
            }
        }

        // Keeps the dialog from showing an empty list.
        if (deviceAdapter.isEmpty()) {
            deviceAdapter.add("No Printers found");
        }

        builder.setTitle("List of USB Printers");
        LinearLayout layout = new LinearLayout(contextHolder.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams listParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        layout.setLayoutParams(listParam);

        ListView deviceListView = new ListView(contextHolder.getContext());
        deviceListView.setLayoutParams(listParam);
        deviceListView.setAdapter(deviceAdapter);
        // Clicks are handled by DeviceClickListener with this instance.
        deviceListView.setOnItemClickListener(new DeviceClickListener(this));
        deviceListView.setPadding(10, 3, 10, 0);
        int color = contextHolder.getContext().getResources().getColor(android.R.color.background_dark);

        TextView textView = new TextView(contextHolder.getContext());
        textView.setTextColor(color);
        String status = "Available NGX USB Printers";
        textView.setText(status);
        textView.setPadding(10, 10, 10, 0);

        // Created invisible, and nothing in this method shows it.
        ProgressBar progressBar = new ProgressBar(contextHolder.getContext());
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setLayoutParams(listParam);

        // Indexes fix the vertical order: caption, list, then progress bar.
        layout.addView(textView, 0);
        layout.addView(deviceListView, 1);
        layout.addView(progressBar, 2);
        builder.setView(layout);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Clears handler and state, then unregisters the receiver; the IllegalArgumentException that
     * Android throws for a receiver that is not registered is caught and printed.
     */
    public void onActivityDestroy() {
        this.resetState();
        try {
            if (contextHolder.getContext() != null) {
                this.contextHolder.getContext().unregisterReceiver(this.usbEventReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing when no handler is set.
     */
    private void postStatus(String status) {
        if (handler != null) {
            Message msg = handler.obtainMessage(NGXPOSPrinter.MESSAGE_STATUS);
            Bundle bundle = new Bundle();
            bundle.putString(NGXPOSPrinter.STATUS_TEXT, status);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * Keeps an interface only if its class is printer or CDC data; within that interface the last
     * bulk OUT endpoint found is the one kept. If none qualifies, both fields stay null and
     * nothing is opened.
     */
    final void openUsbDevice() {
        usbInterface = null;
        endpoint = null;
        if (usbDevice != null) {
            for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                UsbInterface intf = usbDevice.getInterface(i);
                int interfaceClass = intf.getInterfaceClass();
                // An interface is kept only if it has a bulk OUT endpoint, and the last such
                // interface wins.
                if (interfaceClass == UsbConstants.USB_CLASS_PRINTER || interfaceClass == UsbConstants.USB_CLASS_CDC_DATA) {
                    UsbEndpoint bulkOut = null;
                    int endpointCount = intf.getEndpointCount();
                    // An interface without endpoints is skipped, leaving earlier choices in place.
                    if (endpointCount > 0) {
                        for (int j = 0; j < endpointCount; j++) {
                            UsbEndpoint ep = intf.getEndpoint(j);
                            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                                    bulkOut = ep;
                                }
                            }
                        }

                        if (bulkOut != null) {
                            usbInterface = intf;
                            endpoint = bulkOut;
                        }
                    }
                }
            }
        }

        if (usbInterface != null) {
            UsbManager manager = (UsbManager) contextHolder.getContext().getSystemService(Context.USB_SERVICE);
            if (manager.hasPermission(usbDevice)) {
                // openDevice can return null; connection then stays null and connectUsbDevice
                // reports STATE_NONE.
                connection = manager.openDevice(usbDevice);
                if (connection != null) {
                    // force=true lets the interface be claimed even if a kernel driver holds it.
                    connection.claimInterface(usbInterface, true);
                    // Serial line setup: control line state, then line coding 9600 baud, 8 data bits
                    byte[] cmd = new byte[]{(byte) 0x80, 0x25, 0x00, 0x00, 0x00, 0x00, 0x08};
                    connection.controlTransfer(0x21, 34, 0, 0, null, 0, 0);
                    connection.controlTransfer(0x21, 32, 0, 0, cmd, cmd.length, 0);
                }

            } else {
                // Without permission nothing is opened here. The grant comes back through
                // usbEventReceiver, which calls connectUsbDevice.
                manager.requestPermission(usbDevice, this.permissionIntent);
            }
        }
    }

    public int getState() {
        return state;
    }

    /**
     * The field is updated even without a handler; with one, a MESSAGE_STATE_CHANGE goes out with
     * the state in arg1 and -1 in arg2.
     */
    protected final void setState(int state) {
        this.state = state;
        if (handler != null) {
            handler.obtainMessage(NGXPOSPrinter.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
            Log.i("NGX", "Printer Status changed - " + state);
        }
    }

    /**
     * None of the size setters check the state; sendBytes throws if no endpoint is open. The value
     * for both sizes, 0x11, is the single width and height values combined.
     */
    public void setDoubleWidth() {
        commands.textSizeCommand[2] = 0x10;
        sendBytes(commands.textSizeCommand);
    }


    public void setDoubleHeight() {
           commands.textSizeCommand[2] = 0x01;
           sendBytes(commands.textSizeCommand);
       }


    public void setDoubleWidthAndHeight() {
           commands.textSizeCommand[2] = 0x11;
           sendBytes(commands.textSizeCommand);
       }

    public void setNormalWidthAndHeight() {
        commands.textSizeCommand[2] = 0x00;
        sendBytes(commands.textSizeCommand);
    }

       /**
        * Set text with bold style
        */
    public void setBoldStyle() {
           // Stays in emphasizeCommand until setUnBoldStyle or setNormalStyle writes 0 again.
           commands.emphasizeCommand[2] = 0x01;
           sendBytes(commands.emphasizeCommand);
       }

    public void setUnBoldStyle() {
        commands.emphasizeCommand[2] = 0x00;
        sendBytes(commands.emphasizeCommand);
    }


       /**
        * Sends initCommand as it is; bytes changed earlier in the other command arrays are not
        * reset.
        */
       public void resetAll() {
           sendBytes(commands.initCommand);
       }

       /**
        * Output is the command, the positions starting at index 2, then a 0 terminator. With a
        * two-byte command and positions 8 and 16 it is [c0, c1, 8, 16, 0]; with no positions it is
        * [c0, c1, 0]. A command longer than two bytes has its bytes from index 2 on overwritten.
        */
       public void setHorizontalTabPosition(byte... pos) {
           byte[] cmd = new byte[commands.tabPositionsCommand.length + 1 + pos.length];
           System.arraycopy(commands.tabPositionsCommand, 0, cmd, 0, commands.tabPositionsCommand.length);
           if (pos.length != 0) {
               System.arraycopy(pos, 0, cmd, 2, pos.length);
           }

           cmd[cmd.length - 1] = 0;
           sendBytes(cmd);
       }

    /**
     * ALIGN_NORMAL maps to 0 whatever the text direction; any other constant leaves the byte from
     * the previous call.
     */
    public void setAlign(Layout.Alignment align) {
        byte[] cmd = commands.justifyCommand;
        switch (align) {
            case ALIGN_NORMAL:
                cmd[2] = 0;
                break;
            case ALIGN_CENTER:
                cmd[2] = 1;
                break;
            case ALIGN_OPPOSITE:
                cmd[2] = 2;
                break;
        }

        sendBytes(cmd);
    }

       public void setStyle() {
           throw sneakyThrow(new Exception("Not implemented"));
       }

    /**
     * A null bitmap throws. Otherwise the bitmap is always rescaled to paperWidth in mode 0; there
     * is no state check beyond sendBytes.
     */
    public void printRasterImage(Bitmap bmp)
    {
        if (bmp == null) {
            throw sneakyThrow(new Exception("Bitmap should not be null"));
        }

        POS_PrintPicture(bmp, paperWidth, 0);
    }

    /**
     * A null image is ignored silently; printLogo relies on this when its file cannot be used.
     */
    public void printImage(Bitmap image) {

        if (image != null) {
            int width = paperWidth;

            // Rounds up to a multiple of 8 so each row packs into whole bytes: 576 stays 576, and
            // 380 gives 387/8 = 48, then 48 << 3 = 384.
            width = (width + 7) / 8 << 3;

            Bitmap thumbBmp = image;
            // Height keeps the aspect ratio and is rounded up the same way. A 1000x300 image at
            // width 576 gives 172, then (172+7)/8 = 22, then 22 << 3 = 176.
            int height = width * image.getHeight() / image.getWidth();
            height = (height + 7) / 8 << 3;
            // Only the width is compared, so an image already at the target width keeps its own
            // height.
            if (image.getWidth() != width) {
                thumbBmp = BitmapUtils.scaleBitmap(image, width, height);
            }
            thumbBmp = BitmapUtils.toGrayscale(thumbBmp);
            // One int per pixel for the ARGB values and one byte per pixel for the thresholded
            // result; buildRasterCommands later packs eight of those bytes into one.
            int[] pixels = new int[thumbBmp.getWidth() * thumbBmp.getHeight()];
            byte[] data = new byte[thumbBmp.getWidth() * thumbBmp.getHeight()];
            thumbBmp.getPixels(pixels, 0, thumbBmp.getWidth(), 0, 0, thumbBmp.getWidth(), thumbBmp.getHeight());
            BitmapUtils.thresholdPixels(pixels, thumbBmp.getWidth(), thumbBmp.getHeight(), data);
            this.sendBytes(buildRasterCommands(data, width, 0));

        }
    }

    private int imageWidth = 0;
    private int imageHeight = 0;

    /**
     * Fails before reading the file when the path is empty or the printer is not connected,
     * posting the connection error first.
     */
    public void printLogo(String path) {
        if (path == null || path.length() == 0) {
            throw sneakyThrow(new Exception("File path should not be Null or Empty"));
        }

        if (getState() != STATE_CONNECTED) {
            String errMsg = "Not connected to any USB printer";
            postStatus(errMsg);

            throw sneakyThrow(new Exception(errMsg));
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds only the size is read. A file that cannot be decoded leaves -1
        // in both sizes, so isValid is false, scaledBitmap stays null and printImage prints
        // nothing.
        BitmapFactory.decodeFile(path, options);
        imageHeight = options.outHeight;
        imageWidth = options.outWidth;

        boolean isValid = imageHeight >= 8 && imageWidth >= 8;
        Bitmap scaledBitmap = null;

        if (isValid) {
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            int scale = 1;
            // Subsampling applies only to landscape images wider than the paper. For 2000x1000 the
            // ratio 3.47 rounds to 3, and BitmapFactory rounds that down to the power of two 2,
            // decoding 1000x500.
            if (imageWidth > paperWidth && imageWidth > imageHeight) {
                scale = Math.round((float) imageWidth / paperWidth);
            }

            options2.inSampleSize = scale;
            options2.inMutable = true;
            Bitmap originalBitmap = BitmapFactory.decodeFile(path, options2);
            // Still too wide, so it is scaled to paperWidth by ratio: 1000x500 has ratio 2 and
            // becomes 576x288.
            if (originalBitmap.getWidth() > paperWidth) {
                int originalWidth = originalBitmap.getWidth();
                int originalHeight = originalBitmap.getHeight();
                final Point scaledSize = new Point();
                scaledSize.x = originalWidth;
                scaledSize.y = originalHeight;
                float ratio = (float) originalWidth / originalHeight;
                if (originalWidth > paperWidth) {
                    scaledSize.y = (int) (paperWidth / ratio);
                    scaledSize.x = paperWidth;
                }

                scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, scaledSize.x, scaledSize.y, false);
            } else {
                // A narrower image is centred on a white canvas of paper width: 400 wide starts at
                // (576-400)/2 = 88.
                int width = paperWidth;
                Bitmap bmpWithBorder = Bitmap.createBitmap(width, originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmpWithBorder);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(originalBitmap, (width - originalBitmap.getWidth()) / 2, 0, null);
                scaledBitmap = bmpWithBorder;
            }
        }

        this.printImage(scaledBitmap);
    }


       /**
        * Unlike printImage this always scales, even at the target width, and the low bit of nMode
        * goes into every row header. Width 500 becomes 504; a 1000x600 bitmap then gets height
        * 302, rounded up to 304.
        */
       public void POS_PrintPicture(Bitmap mbitmap, int nWidth, int nMode) {
           int width = (nWidth + 7) / 8 * 8;
           int height = mbitmap.getHeight() * width / mbitmap.getWidth();
           height = (height + 7) / 8 * 8;
           Bitmap rszBitmap = BitmapUtils.scaleBitmap(mbitmap, width, height);
           Bitmap grayBitmap = BitmapUtils.toGrayscale(rszBitmap);
           int[] pixels = new int[grayBitmap.getWidth() * grayBitmap.getHeight()];
           byte[] bits = new byte[grayBitmap.getWidth() * grayBitmap.getHeight()];
           grayBitmap.getPixels(pixels, 0, grayBitmap.getWidth(), 0, 0, grayBitmap.getWidth(), grayBitmap.getHeight());
           BitmapUtils.packPixels(pixels, grayBitmap.getWidth(), grayBitmap.getHeight(), bits);
           byte[] sendData = buildRasterCommands(bits, width, nMode);
           sendBytes(sendData);
       }

    /**
     * Needs width to be a multiple of 8 and every entry of bits to be 0 or 1, since entries index
     * the two-element tables. Each pixel row becomes its own command: an 8-byte header plus
     * width/8 data bytes, so at width 576 each row is 80 bytes and 176 rows give 14080 bytes.
     */
    private static byte[] buildRasterCommands(byte[] bits, int width, int nMode) {
        int k = 0;
        int c1 = 0;
        int[] p0 = new int[]{0, 128};
        int[] p1 = new int[]{0, 64};
        int[] p2 = new int[]{0, 32};
        int[] p3 = new int[]{0, 16};
        int[] p4 = new int[]{0, 8};
        int[] p5 = new int[]{0, 4};
        int[] p6 = new int[]{0, 2};
        // Integer division drops a trailing partial row if bits.length is not a multiple of width.
        int nHeight = bits.length / width;
        byte[] data = new byte[nHeight * (8 + width / 8)];

        for(int i = 0; i < nHeight; ++i) {
            k = i * (8 + width / 8);
            data[k + 0] = 29;
            data[k + 1] = 118;
            data[k + 2] = 48;
            data[k + 3] = (byte)(nMode & 1);
            // Bytes per row, low byte first: 576/8 = 72 gives 72 and 0.
            data[k + 4] = (byte)(width / 8 % 256);
            data[k + 5] = (byte)(width / 8 / 256);
            // Bytes 6 and 7 are fixed at 1 and 0 in every row header.
            data[k + 6] = 1;
            data[k + 7] = 0;

            for(int j = 0; j < width / 8; ++j) {
                // Packs eight pixels into one byte with the leftmost pixel as the high bit. Pixels
                // 1,0,1,0,0,0,0,1 give 128+32+1 = 161; the last pixel adds its own 0 or 1
                // directly.
                c1 = p0[bits[i * width + j * 8 + 0]] + p1[bits[i * width + j * 8 + 1]] + p2[bits[i * width + j * 8 + 2]] + p3[bits[i * width + j * 8 + 3]] + p4[bits[i * width + j * 8 + 4]] + p5[bits[i * width + j * 8 + 5]] + p6[bits[i * width + j * 8 + 6]] + bits[i * width + j * 8 + 7];
                data[k + 8 + j] = (byte)c1;
            }
        }

        return data;
    }

    /**
     * Fills the shared barcode arrays and sends them as one buffer. A start of 300 is stored as 44
     * and 1 (300 % 256, 300 / 256).
     */
    public void POS_PrintBarcode(String content, int alignStart, int nType, int nWidthX, int nHeight, int nHriPose) {
        // getBytes uses the platform default charset; the length byte at index 3 keeps only the
        // low 8 bits of the byte count.
        byte[] barcodeBytes = content.getBytes();
        commands.absolutePositionCommand[2] = (byte) (alignStart % 256);
        commands.absolutePositionCommand[3] = (byte) (alignStart / 256);
        commands.barcodeWidthCommand[2] = (byte) nWidthX;
        commands.barcodeHeightCommand[2] = (byte) nHeight;
        commands.barcodeHriFontCommand[2] = 0;
        // Masking keeps the HRI position within 0..3.
        commands.barcodeHriPositionCommand[2] = (byte) (nHriPose & 3);
        commands.printBarcodeCommand[2] = (byte) nType;
        commands.printBarcodeCommand[3] = (byte) barcodeBytes.length;

        List<Byte> data = new ArrayList<>();
        // The send order is position, module width, height, HRI font, HRI position, then the print
        // command followed by the data bytes.
        data.addAll(Bytes.asList(commands.absolutePositionCommand));
        data.addAll(Bytes.asList(commands.barcodeWidthCommand));
        data.addAll(Bytes.asList(commands.barcodeHeightCommand));
        data.addAll(Bytes.asList(commands.barcodeHriFontCommand));
        data.addAll(Bytes.asList(commands.barcodeHriPositionCommand));
        data.addAll(Bytes.asList(commands.printBarcodeCommand));
        data.addAll(Bytes.asList(barcodeBytes));

        sendBytes(Bytes.toArray(data));
    }

    /*
     * Methods for Cutting and Printing functions
     */

    public void paperCut() {
        // Posts the error to the handler, then throws it unchecked.
        if (getState() != STATE_CONNECTED) {
            String errMsg = "Not connected to any USB printer";
            postStatus(errMsg);

            throw sneakyThrow(new Exception(errMsg));
        }
        sendBytes(commands.feedAndHalfCutCommand);
    }

    /**
     * The buffer is the line feeds followed by feedAndHalfCutCommand, sized for a three-byte cut
     * command: lines=4 gives 7 bytes. lines=0 sends only the cut; a negative count throws
     * NegativeArraySizeException.
     */
    public void paperFeedAndCut(int lines) {
        if (getState() != STATE_CONNECTED) {
            String errMsg = "Not connected to any USB printer";
            postStatus(errMsg);

            throw sneakyThrow(new Exception(errMsg));
        }

        byte[] data = new byte[lines + 3];
        for (int i = 0; i < lines; i++) {
            data[i] = commands.lineFeedCommand;
        }
        System.arraycopy(commands.feedAndHalfCutCommand, 0, data, lines, commands.feedAndHalfCutCommand.length);
        sendBytes(data);
    }

    public void setUnderLine() {
        if (getState() != STATE_CONNECTED) {
            String errMsg = "Not connected to any USB printer";
            postStatus(errMsg);

            throw sneakyThrow(new Exception(errMsg));
        }
        // The value written is 2 here and 0 in removeUnderLine.
        commands.underlineCommand[2] = 2;
        sendBytes(commands.underlineCommand);
    }

    public void removeUnderLine() {
        if (getState() != STATE_CONNECTED) {
            String errMsg = "Not connected to any USB printer";
            postStatus(errMsg);

            throw sneakyThrow(new Exception(errMsg));
        }
        commands.underlineCommand[2] = 0;
        sendBytes(commands.underlineCommand);
    }

    /**
     * Resets only bold and underline; size and alignment bytes keep their last values.
     * removeUnderLine repeats the state check.
     */
    public void setNormalStyle() {
        if (getState() != STATE_CONNECTED) {
            String errMsg = "Not connected to any USB printer";
            postStatus(errMsg);

            throw sneakyThrow(new Exception(errMsg));
        }

        setUnBoldStyle();
        removeUnderLine();
    }

    public void openCashDrawer() {
        if (getState() != STATE_CONNECTED) {
            String errMsg = "Not connected to any USB printer";
            postStatus(errMsg);

            throw sneakyThrow(new Exception(errMsg));
        }

        // Sends the stored array unchanged; no byte in it is set here.
        sendBytes(commands.cashDrawerPulseCommand);
    }

    /**
     * Null or empty text posts an error and throws before the state check. The text goes out in
     * the default charset with no line feed added.
     */
    public void printText(String text) {


        if (text == null || text.length() == 0) {
            String errMsg = "No text to print";
            postStatus(errMsg);
            throw sneakyThrow(new Exception(errMsg));
        }

        if (getState() != STATE_CONNECTED) {
            String errMsg = "Not connected to any USB printer";
            postStatus(errMsg);

            throw sneakyThrow(new Exception(errMsg));
        }

        sendBytes(text.getBytes());
    }

       public int getMaxImageWidth() {
           return this.paperWidth;
       }

    /**
     * Needs an endpoint with a number above 0. Larger buffers go out in 1024-byte blocks: 2500
     * bytes become 1024, 1024 and 452.
     */
    private void sendBytes(byte[] bytes) {
        if (endpoint != null && endpoint.getEndpointNumber() > 0) {
            if (bytes.length <= 1024) {
                connection.bulkTransfer(endpoint, bytes, bytes.length, 0);
            } else {
                for (int i = 0; i < bytes.length; i += 1024) {
                    byte[] chunk = new byte[1024];
                    if (bytes.length - i < 1024) {
                        chunk = new byte[bytes.length - i];
                    }

                    System.arraycopy(bytes, i, chunk, 0, chunk.length);
                    connection.bulkTransfer(endpoint, chunk, chunk.length, 0);
                }
            }
        } else {
            throw sneakyThrow(new Exception("Not connected to any USB printer"));
        }
    }

       /**
        * Every value is derived from enum ordinals, so reordering the enum constants changes the
        * bytes sent: height ordinal 0 gives 24 and 1 gives 48, width is the ordinal plus 2, type
        * is 65 plus the ordinal, and start is the ordinal times 12.
        */
       public void printBarcode(String content, BarcodeTypes type, BarcodeWidth width, BarcodeHeight height, BarcodeTextPosition textPosition, BarcodeStartPosition startPos) {
           int nHeight = (height.ordinal() + 1) * 24;
           int nWidth = width.ordinal() + 2;
           int nType = 65 + type.ordinal();
           int alignStart = startPos.ordinal() * 12;
           this.POS_PrintBarcode(content, alignStart, nType, nWidth, nHeight, textPosition.ordinal());
       }

       public void printQRCode(String content, QRErrorLevel qrErrorLevel, BarcodeStartPosition startPosition) {
           // Ordinals 0..3 give levels 1..4, which become bytes 48..51 below; a higher ordinal
           // returns without sending anything.
           int level = qrErrorLevel.ordinal() + 1;
           int alignStart = startPosition.ordinal() * 12;
           // The module size is fixed; callers cannot change it.
           int qrCodeModuleSize = 10;
           if (level <= 0 | level > 4) {
               return;
           }

           byte[] barcodeBytes = content.getBytes();
           commands.absolutePositionCommand[2] = (byte) (alignStart % 256);
           commands.absolutePositionCommand[3] = (byte) (alignStart / 256);
           commands.qrModuleSizeCommand[7] = (byte) qrCodeModuleSize;
           commands.qrErrorLevelCommand[7] = (byte) (level + 47);
           // The stored length is the content plus 3, low byte then high byte: 20 bytes give 23
           // and 0, and 300 bytes give 303, stored as 47 and 1.
           commands.qrStoreDataCommand[3] = (byte) (barcodeBytes.length + 3);
           commands.qrStoreDataCommand[4] = (byte) (barcodeBytes.length + 3 >> 8 & 255);

           List<Byte> data = new ArrayList<>();
           data.addAll(Bytes.asList(commands.absolutePositionCommand));
           data.addAll(Bytes.asList(commands.qrModuleSizeCommand));
           data.addAll(Bytes.asList(commands.qrErrorLevelCommand));
           data.addAll(Bytes.asList(commands.qrStoreDataCommand));
           data.addAll(Bytes.asList(barcodeBytes));
           // The print command goes last, after the position, size, level and stored data.
           data.addAll(Bytes.asList(commands.qrPrintCommand));

           sendBytes(Bytes.toArray(data));
       }

    // Remembers the previous name, stores the new one and reports it to the handler.
    void updateDeviceName(String name) {
        // The old name is kept in previousDeviceName before the new one replaces it.
        previousDeviceName = deviceName;
        deviceName = name;
        if (handler != null) {
            Message msg = handler.obtainMessage(NGXPOSPrinter.MESSAGE_DEVICE_NAME);
            Bundle bundle = new Bundle();
            bundle.putString(NGXPOSPrinter.DEVICE_NAME, name);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * The interface is released before the connection closes. All USB fields are cleared, so later
     * sendBytes calls throw; the state is not changed here.
     */
    void closeUsbDevice() {
        if (connection != null) {
            if (usbInterface != null) {
                connection.releaseInterface(usbInterface);
                usbInterface = null;
            }
            connection.close();
            connection = null;
        }
        usbDevice = null;
        usbInterface = null;
        endpoint = null;
    }

    /**
     * Any value other than PRINT_WIDTH_48MM selects 576 dots.
     */
    void setPrinterWidth(PrinterWidth width) {
        switch (width) {
            case PRINT_WIDTH_48MM:
                paperWidth = 384;
                return;
            default:
                paperWidth = 576;
                return;
        }
    }

    void connectUsbDevice() {
        // STATE_CONNECTED is set only when openUsbDevice opened a connection.
        openUsbDevice();
        // While permission is pending this reports STATE_NONE; after the grant it runs again and
        // can report STATE_CONNECTED.
        setState(connection != null ? STATE_CONNECTED : STATE_NONE);
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the checked exception passes the compiler unchanged.
        // The RuntimeException return type only lets callers write "throw sneakyThrow(...)"; the
        // method never returns.
        throw (T) thrown;
    }
}
