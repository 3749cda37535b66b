/*
 * Holds a USB device identity as vendor id, product id and serial string.
 */
package net.bradavan.usbplayer.application;

/**
 * idVendor, idProduct && Serial number
 */
public class UsbId {
    public int vid;
    public int pid;
    public String serial;
    public UsbId() {
        vid = 0;
        pid = 0;
        serial = "";
    }
    /**
     * Overloads rather than overrides Object.equals; a null dest throws NullPointerException.
     */
    public boolean equals(UsbId dest) {
        if (vid != dest.vid) return false;
        if (pid != dest.pid) return false;
        if (!serial.equals(dest.serial)) return false;
        return true;
    }
}
