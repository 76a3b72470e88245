/*
 * Drives one card through the library against StandInPrinter in the order an app would use. It
 * finds and initialises the printer, clears the image buffer, loads a card and sets the ribbon.
 * Then it sends a drawn card face, prints it and ejects the card to the stacker. After each call,
 * show waits for the bytes that command should send and prints the result beside a readable
 * summary of them.
 */
package com.example.mylibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * Example: one card job in an app's order, against the printer stand-in in stubs/.
 * Run it with: mvn -q test -Dtest=PrintCardExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInPrinter.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintCardExample {
    private int taken;// bytes the printer has taken

    @Test
    public void printOneCard() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        StandInPrinter.attach(usbManager, true);

        UsbDevice device = SUP300_API.SUP300_OPEN(usbManager);
        System.out.println("SUP300_OPEN -> " + device.getDeviceName());
        System.out.println("SUP300_INIT -> " + SUP300_API.SUP300_INIT(usbManager, device));

        // 9 bytes: ESC, 0x31, a code byte, five text characters such as "CIB 0", and CR.
        show("SUP300_ClearImageBuffer", SUP300_API.SUP300_ClearImageBuffer(usbManager, device), 9);
        show("SUP300_HopperCardLoading", SUP300_API.SUP300_HopperCardLoading(usbManager, device), 9);
        show("SUP300_SetRibbonType", SUP300_API.SUP300_SetRibbonType(usbManager, device), 9);

        // A card face: white, a blue band on top and a red square
        Bitmap card = Bitmap.createBitmap(336, 516, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(card);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        canvas.drawRect(0, 0, 336, 100, paint);
        paint.setColor(Color.RED);
        canvas.drawRect(118, 200, 218, 300, paint);
        // The card is scaled to a fixed 672 × 1032 BMP whatever its size, so the length is
        // constant: a 17-byte header, 2080566 BMP bytes and CR.
        show("SUP300_ImageDownloadforPrinting", SUP300_API.SUP300_ImageDownloadforPrinting(usbManager, device, card), 2080584);

        show("SUP300_DoPrintBuffer", SUP300_API.SUP300_DoPrintBuffer(usbManager, device), 13);
        show("SUP300_EjectToStacker", SUP300_API.SUP300_EjectToStacker(usbManager, device), 11);
    }

    // Lets the printer take the whole command, then prints what it received
    private void show(String call, long result, int length) throws InterruptedException {
        // awaitReceived gives up after 30 s, and the slice is then whatever did arrive.
        byte[] all = StandInPrinter.awaitReceived(taken + length, 30000);
        byte[] command = Arrays.copyOfRange(all, taken, all.length);
        taken = all.length;
        // For a long command such as the image, only bytes 3..16 are shown as text, which hold the
        // "IDP" header. Shorter commands show all their text except the closing CR.
        int textEnd = command.length > 64 ? 17 : command.length - 1;
        String text = SUP300_API.Bytes2HexString(Arrays.copyOf(command, 3)) + " \""
                + new String(command, 3, Math.max(0, textEnd - 3), StandardCharsets.US_ASCII) + "\"";
        System.out.println(call + " -> " + result + "; printer received " + text + ", "
                + command.length + " bytes, last " + SUP300_API.Bytes2HexString(Arrays.copyOfRange(command, command.length - 1, command.length)));
    }
}
