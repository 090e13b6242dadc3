package com.renvevel.tp300x_sdk;

/*
 *
 * This is a 'Value Object' or 'DTO (Data Transfer Object)'
 *
 */
public final class PrinterCommands {

    /**
     * usbInit
     */
    public byte initCommand[] = new byte[]{0x1b, 0x40};

    byte multiByteCode[] = new byte[]{0x1f, 0x1f, 0x00, 0x08, 0x00, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01};
    byte singleByteCode[] = new byte[]{0x1f, 0x1f, 0x01};
    byte shiftJis[] = new byte[]{0x1f, 0x1f, 0x02};

    /**
     * usbPrintTOF
     */
    byte setMarginCommand[] =new byte[]{0x1b,0x4C};
    byte cancelMarginCommand []=new byte[]{0x18};
    byte formFeedCommand[] =new byte[]{0x0c};
    byte forceBottomMargin[] =new byte[]{0x1b,0x0c};
    byte jumpToTOF[] =new byte[]{0x1b,0x53};
    byte forcedPrintCommand[] =new byte[]{0x1d,0x50,0x00,0x00};
    byte setCharacterSpacingCommand[] =new byte[]{0x1b, 0x52,0x00};
    byte setCharacterSetCommand[] =new byte[]{0x1b, 0x74, 0x00};


    /**
     * usbLineSpacing
     */
    public byte tabPositionsCommand[] = new byte[]{0x1b, 0x44};
    public byte lineFeedCommand = 0x0a;
    byte carriageReturn[] = new byte[]{0x0d};
    byte setlineSpacing[] = new byte[]{0x1b, 0x33, 0x00};
    byte resetlineSpacing[] = new byte[]{0x1b, 0x20, 0x00};
    byte setTopMarginCommand[]=new byte[]{0x10,0x14,0x01,0x00,0x01};


    /**
     * usbCutter
     */
    public byte feedAndHalfCutCommand[] = new byte[]{0x1d, 0x56, 0x00};
    byte feedAndFullCutCommand[] = new byte[]{0x1d, 0x56, 0x42, (byte) 0xff};
    byte partialCutFeedCommand[] = new byte[]{0x1d, 0x57, 0x76, 0x02};

    /**
     * usbTextPos
     */
    public byte absolutePositionCommand[] = new byte[]{0x1b, 0x24, 0x00, 0x00};

    /**
     * usbTextJust
     */
    public byte justifyCommand[] = new byte[]{0x1b, 0x61, 0x00};

    /**
     * usbTextSize
     */
    public byte textSizeCommand[] = new byte[]{0x1d, 0x21, 0x00};
    byte resetTextSizeCommand[]=new byte[]{0x1b,0x4d,0x00};
    /**
     * usbTextBold
     */
    public byte emphasizeCommand[] = new byte[]{0x1b, 0x45, 0x00};

    /**
     * usbTextUL
     */
    public byte underlineCommand[] = new byte[]{0x1b, 0x2d, 0x00};


    /**
     * usbTextInv
     */
    byte invertedCommand[] = new byte[]{0x1b, 0x7b, 0x00};

    /**
     * usbTextRotate
     */
    byte rotateCommand[] = new byte[]{0x1d, 0x42, 0x00};

    /**
     * usbZone
     */
    byte verticalZoomCommand[] = new byte[]{0x1b, 0x56, 0x00};

    /**
     * usbTextFont
     */
    byte fontSelectCommand[] = new byte[]{0x1d, 0x2f, 0x00};

    //USB kanji print modes
    byte kanjiCode[] = new byte[]{0x1c, 0x70, 0x01, 0x00};

    /**
     * usbPrintBarcode
     */
    public byte barcodeHriPositionCommand[] = new byte[]{0x1d, 0x48, 0x00};
    public byte barcodeHriFontCommand[] = new byte[]{0x1d, 0x66, 0x00};

    public byte barcodeHeightCommand[] = new byte[]{0x1d, 0x68, (byte) 0xa2};
    public byte barcodeWidthCommand[] = new byte[]{0x1d, 0x77, (byte) 0x03};
    public byte printBarcodeCommand[] = new byte[]{0x1d, 0x6b, 'A', 0x0c};
    final byte printBarcodeCommand_2[] = new byte[]{0x1d, 0x6b, 'a', 0x00, '\u0002', 0x00, 0x00};

    byte printAreaCommand[] = new byte[]{0x1b, 0x57, 0x00, 0x00, 0x00, 0x00, 0x48, 0x02, (byte) 0xb0, 0x04};
    byte printDirectionCommand[] = new byte[]{0x1b, 0x54, 0x00};
    byte verticalPositionCommand[] = new byte[]{0x1d, 0x24, 0x00, 0x00};
    byte relativeVerticalPositionCommand[] = new byte[]{0x1d, 0x5c, 0x00, 0x00};
    byte kanjiUnderlineCommand[] = new byte[]{0x1c, 0x2d, 0x00};

    /**
     * usbQRCode StartPosition
     */
    public byte qrModuleSizeCommand[] = new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 0x03};
    public byte qrErrorLevelCommand[] = new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, 0x30};
    public byte qrStoreDataCommand[] = new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x50, 0x30};
    public byte qrPrintCommand[] = new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30};

    //usbPeriphery
    public byte cashDrawerPulseCommand[] = new byte[]{0x1b, 0x70, 0x00, 0x19, (byte) 0xff, 0x1b, 0x70, 0x01, 0x19, (byte) 0xff};


}
