package com.fentavel.sdk.usb;

/**
 * Status codes of UsbHandler.connect.
 */
public class USBConstants {
    public static final int USB_STATUS_OK = 0;
    public static final int USB_HAS_CONNECTED = 1;
    public static final int USB_GET_SERVICE_FAIL = -1;
    public static final int USB_NO_USB_DEVICE = -2;
    public static final int USB_NOT_FIND_DEVICE = -3;
    public static final int USB_NO_PERMISSION = -4;
    public static final int USB_DEVICE_OPENERR = -5;
    public static final int USB_INFCOUNT_ERR = -6;
    public static final int USB_OPEN_INTERERR = -7;
    public static final int USB_NO_ENDPOINT = -8;
    public static final int USB_POINT_NULL = -9;
    public static final int USB_DEVICE_DISCONN = -10;
}
