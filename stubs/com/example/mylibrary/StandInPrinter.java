// Stand-in for the USB card printer, a device these machines lack: it makes the printer's
// UsbDevice for Robolectric's UsbManager and, as a Robolectric shadow of UsbDeviceConnection
// (register it with @Config(shadows = StandInPrinter.class)), takes the library's transfers.
package com.example.mylibrary;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class StandInPrinter {
    private static final Object lock = new Object();
    private static final List<byte[]> transfers = new ArrayList<>();// each OUT transfer
    private static int received;// bytes received
    private static int unanswered;// commands not yet answered
    private static final List<Thread> replied = new ArrayList<>();// the thread that took each reply
    private static int open;// connections opened and not closed
    public static boolean interfaceTaken;// another driver holds the interface: claims fail

    private boolean closed;

    {
        // One shadow for each connection that openDevice makes
        synchronized (lock) {
            open++;
        }
    }

    // The printer as SUP300_API looks for it, attached with or without permission; clears what
    // an earlier printer received.
    public static UsbDevice attach(UsbManager usbManager, boolean hasPermission) {
        synchronized (lock) {
            transfers.clear();
            received = 0;
            unanswered = 0;
            replied.clear();
            open = 0;
            interfaceTaken = false;
        }
        UsbDevice printer = newDevice("/dev/bus/usb/001/002", 11921, 8212);
        shadowOf(usbManager).addOrUpdateUsbDevice(printer, hasPermission);
        return printer;
    }

    // One interface: endpoint 0 bulk OUT, endpoint 1 bulk IN.
    public static UsbDevice newDevice(String name, int vendorId, int productId) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        // Ignores the interface and force, unlike Android, which asks the device; a claim fails
        // only while interfaceTaken is set.
        return !interfaceTaken;
    }

    @Implementation
    protected void close() {
        synchronized (lock) {
            if (!closed) {
                closed = true;
                open--;
            }
        }
    }

    // OUT: keeps the bytes; a transfer that ends in CR (0x0D) ends a command. IN: a 10-byte
    // reply with status 0 (bytes 5..8) for the oldest unanswered command, else -1 once the
    // timeout has passed.
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            LockSupport.parkNanos(length * 25L);// the bus takes its time: about 40 MB/s
        }
        synchronized (lock) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                transfers.add(Arrays.copyOf(buffer, length));
                received += length;
                if (length > 0 && buffer[length - 1] == 0x0D) {
                    unanswered++;
                }
                lock.notifyAll();
                return length;
            }
            // A timeout of 0 gives -1 at once here, unlike Android, where 0 waits without limit.
            long end = System.currentTimeMillis() + timeout;
            try {
                while (unanswered == 0) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        return -1;
                    }
                    lock.wait(left);
                }
            } catch (InterruptedException e) {
                return -1;
            }
            unanswered--;
            replied.add(Thread.currentThread());
            lock.notifyAll();
            // The reply is all zeros whatever the command, where a real device sends its own
            // bytes.
            int replyLength = Math.min(length, 10);
            Arrays.fill(buffer, 0, replyLength, (byte) 0);
            return replyLength;
        }
    }

    // Waits at most timeoutMillis until the printer holds total bytes; gives all it received.
    public static byte[] awaitReceived(int total, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (lock) {
            long left;
            while (received < total && (left = end - System.currentTimeMillis()) > 0) {
                lock.wait(left);
            }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (byte[] transfer : transfers) {
                all.write(transfer, 0, transfer.length);
            }
            return all.toByteArray();
        }
    }

    public static List<byte[]> transfers() {
        synchronized (lock) {
            return new ArrayList<>(transfers);
        }
    }

    // Waits at most timeoutMillis until count replies were taken; gives the thread that took each.
    public static List<Thread> awaitReplies(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (lock) {
            long left;
            while (replied.size() < count && (left = end - System.currentTimeMillis()) > 0) {
                lock.wait(left);
            }
            return new ArrayList<>(replied);
        }
    }

    // Connections opened on the printer and not closed since it was attached.
    public static int openConnections() {
        synchronized (lock) {
            return open;
        }
    }
}
