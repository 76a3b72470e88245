package com.example.mylibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * Robolectric supplies the UsbManager and runs StandInPrinter for each UsbDeviceConnection. Native
 * graphics makes Bitmap drawing and BitmapFactory decoding produce real pixels for the image
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInPrinter.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SUP300_APITest {
    /**
     * JUnit gives each test a fresh directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private UsbManager usbManager;
    /**
     * JUnit builds a new instance per test, so this starts at 0, in step with the reset that
     * attach does.
     */
    private int taken;

    @Before
    public void setUp() {
        usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private UsbDevice connect() {
        UsbDevice printer = StandInPrinter.attach(usbManager, true);
        assertEquals(0, SUP300_API.SUP300_INIT(usbManager, printer));
        return printer;
    }

    /**
     * Expected frame of every card command: ESC (0x1B), 0x31, a one-byte code, the ASCII text and
     * a closing CR. "CIB 0" gives 9 bytes and "DPB 10000" gives 13.
     */
    private static byte[] command(int code, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1B);
        out.write(0x31);
        out.write(code);
        out.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
        out.write(0x0D);
        return out.toByteArray();
    }

    // Waits for the printer to take the expected command whole
    private void assertReceived(byte[] expected) throws InterruptedException {
        // A timeout returns the bytes received so far, so a missing or partial command fails the
        // comparison instead of hanging, and extra bytes fail it too. Moving taken to the end lets
        // the next call slice only its own command.
        byte[] all = StandInPrinter.awaitReceived(taken + expected.length, 10000);
        assertArrayEquals(expected, Arrays.copyOfRange(all, taken, all.length));
        taken = all.length;
    }

    @Test
    public void openFindsThePrinterAmongOtherDevices() {
        // Each of these devices has only one of the two ids that the attached printer has (11921
        // and 8212), so OPEN must match both and returns null.
        shadowOf(usbManager).addOrUpdateUsbDevice(StandInPrinter.newDevice("/dev/bus/usb/001/005", 11921, 1), true);
        shadowOf(usbManager).addOrUpdateUsbDevice(StandInPrinter.newDevice("/dev/bus/usb/001/006", 1, 8212), true);
        assertNull(SUP300_API.SUP300_OPEN(usbManager));
        assertNull(SUP300_API.SUP300_OPEN(null));

        UsbDevice printer = StandInPrinter.attach(usbManager, true);
        assertSame(printer, SUP300_API.SUP300_OPEN(usbManager));
    }

    @Test
    public void initNeedsADeviceAndPermission() throws InterruptedException {
        // Failures are told apart by code: -51 for no device, -53 for no permission, -54 when
        // claiming the interface fails.
        assertEquals(-51, SUP300_API.SUP300_INIT(usbManager, null));
        UsbDevice printer = StandInPrinter.attach(usbManager, false);
        assertEquals(-53, SUP300_API.SUP300_INIT(usbManager, printer));
        printer = StandInPrinter.attach(usbManager, true);
        StandInPrinter.interfaceTaken = true;
        assertEquals(-54, SUP300_API.SUP300_INIT(usbManager, printer));
        // After the claim fails, the connection INIT opened must be closed again.
        assertEquals(0, StandInPrinter.openConnections());

        // connect attaches afresh, which resets interfaceTaken to false.
        printer = connect();
        SUP300_API.SUP300_ClearImageBuffer(usbManager, printer);
        assertReceived(command(0x40, "CIB 0"));
    }

    @Test
    public void cardCommandsReachThePrinterExactly() throws InterruptedException {
        UsbDevice printer = connect();
        SUP300_API.SUP300_ClearImageBuffer(usbManager, printer);
        assertReceived(command(0x40, "CIB 0"));
        SUP300_API.SUP300_HopperCardLoading(usbManager, printer);
        assertReceived(command(0x2A, "HCL 3"));
        SUP300_API.SUP300_SetRibbonType(usbManager, printer);
        assertReceived(command(0x25, "SRT 1"));
        SUP300_API.SUP300_DoPrintBuffer(usbManager, printer);
        assertReceived(command(0x40, "DPB 10000"));
        SUP300_API.SUP300_EjectToStacker(usbManager, printer);
        assertReceived(command(0x2A, "ETS 0 0"));
        // Only the connection that SUP300_INIT keeps stays open
        assertEquals(1, StandInPrinter.openConnections());
    }

    @Test
    public void imageReachesThePrinterAsAScaledBmp() throws InterruptedException {
        UsbDevice printer = connect();
        // Top half red on the left, green on the right; bottom half blue
        Bitmap card = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(card);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(0, 0, 50, 30, paint);
        paint.setColor(Color.GREEN);
        canvas.drawRect(50, 0, 100, 30, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(0, 30, 100, 60, paint);

        assertEquals(0, SUP300_API.SUP300_ImageDownloadforPrinting(usbManager, printer, card));
        // Sent while the image is still going out: it must follow the image whole
        SUP300_API.SUP300_DoPrintBuffer(usbManager, printer);

        // 2080584 is 17 header bytes, a 2080566-byte BMP and CR. The BMP is 54 header bytes plus
        // 672 × 1032 pixels × 3 bytes (2080512). The exact total shows nothing else was sent, and
        // DPB being last shows it was not mixed into the image.
        byte[] all = StandInPrinter.awaitReceived(2080584 + 13, 30000);
        assertEquals(2080584 + 13, all.length);
        assertArrayEquals(command(0x40, "DPB 10000"), Arrays.copyOfRange(all, 2080584, all.length));
        all = Arrays.copyOf(all, 2080584);
        byte[] head = command(0x40, "IDP 0 2080566 ");
        assertArrayEquals(Arrays.copyOf(head, 17), Arrays.copyOf(all, 17));
        assertEquals(0x0D, all[all.length - 1]);
        Bitmap bmp = BitmapFactory.decodeByteArray(all, 17, 2080566);
        // The 100 × 60 card is stretched by 6.72 and 17.2. Pixel (100, 200) maps back to about
        // (15, 12) in the red quarter, (570, 200) to about (85, 12) in the green one, and (336,
        // 900) to about (50, 52) in the blue half.
        assertEquals(672, bmp.getWidth());
        assertEquals(1032, bmp.getHeight());
        assertEquals(Color.RED, bmp.getPixel(100, 200));
        assertEquals(Color.GREEN, bmp.getPixel(570, 200));
        assertEquals(Color.BLUE, bmp.getPixel(336, 900));

        List<byte[]> transfers = StandInPrinter.transfers();
        // With at most 16384 bytes per transfer, the 2080584 image bytes need at least 127
        // transfers, since 126 hold only 2064384. A total of 128 therefore means 127 for the image
        // and one for DPB.
        assertEquals(128, transfers.size());
        for (byte[] transfer : transfers) {
            assertTrue(transfer.length <= 16384);
        }
    }

    // A sandbox of its own, free of other tests' read threads; the main looper stays paused
    @Test
    @LooperMode(LooperMode.Mode.PAUSED)
    public void eachCommandsReadThreadTakesItsReplyAndEnds() throws InterruptedException {
        UsbDevice printer = connect();
        SUP300_API.SUP300_HopperCardLoading(usbManager, printer);
        // The reader thread waits for a reply to the oldest command ending in CR. Taking the first
        // reply before sending the second command fixes the order in which the replies are taken.
        Thread first = StandInPrinter.awaitReplies(1, 10000).get(0);
        SUP300_API.SUP300_SetRibbonType(usbManager, printer);
        List<Thread> replied = StandInPrinter.awaitReplies(2, 10000);
        assertEquals(Arrays.asList(first, replied.get(1)), replied);
        // A different thread took the second reply, so one reader does not go on to read the next
        // reply.
        assertNotSame(first, replied.get(1));
        for (Thread reader : replied) {
            // Each reader must end after its single reply instead of waiting for more.
            reader.join(10000);
            assertFalse(reader.isAlive());
        }
        // The status replies wait on the app's main looper
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void intAndByteConversions() {
        // intToBytes puts the low byte first, while bytesToInt reads the first byte as the
        // highest. Passing one's output to the other therefore reverses the byte order.
        assertArrayEquals(new byte[] {0x04, 0x03, 0x02, 0x01}, SUP300_API.intToBytes(0x01020304));
        assertArrayEquals(new byte[] {(byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}, SUP300_API.intToBytes(-2));
        assertEquals(0x04030201, SUP300_API.bytesToInt(new byte[] {0x04, 0x03, 0x02, 0x01}));
        assertEquals(-2, SUP300_API.bytesToInt(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE}));
        assertEquals('A', SUP300_API.byte2char((byte) 0x41));
    }

    @Test
    public void hexStringBothWays() {
        byte[] bytes = {0x00, 0x1F, (byte) 0xAB, (byte) 0xFF};
        // The output uses upper case, two digits per byte with leading zeros, and parsing accepts
        // either case.
        assertEquals("001FABFF", SUP300_API.Bytes2HexString(bytes));
        assertArrayEquals(bytes, SUP300_API.HexString2Bytes("001FABFF"));
        assertArrayEquals(bytes, SUP300_API.HexString2Bytes("001fabff"));
    }

    @Test
    public void createMyBitmapFromRgbBytes() {
        byte[] rgb = {(byte) 0xFF, 0, 0, 0, (byte) 0xFF, 0, 10, 20, 30, 0, 0, (byte) 0xFF};
        // Bytes are read as R, G, B triples, left to right and then top to bottom, so bytes 6..8
        // (10, 20, 30) land at (0, 1).
        Bitmap bitmap = SUP300_API.createMyBitmap(rgb, 2, 2);
        assertEquals(Color.RED, bitmap.getPixel(0, 0));
        assertEquals(Color.GREEN, bitmap.getPixel(1, 0));
        assertEquals(Color.rgb(10, 20, 30), bitmap.getPixel(0, 1));
        assertEquals(Color.BLUE, bitmap.getPixel(1, 1));

        // Seven bytes fill two whole pixels of a 3 × 1 image. The single leftover byte 10 is not
        // used, and the third pixel stays black.
        Bitmap cut = SUP300_API.createMyBitmap(Arrays.copyOf(rgb, 7), 3, 1);
        assertEquals(Color.GREEN, cut.getPixel(1, 0));
        assertEquals(Color.BLACK, cut.getPixel(2, 0));

        // An empty array gives null rather than a blank bitmap.
        assertNull(SUP300_API.createMyBitmap(new byte[0], 1, 1));
    }

    @Test
    public void bitmapToRgbBytes() {
        Bitmap bitmap = Bitmap.createBitmap(new int[] {Color.RED, Color.rgb(10, 20, 30)}, 2, 1, Bitmap.Config.ARGB_8888);
        // Each pixel becomes R, G, B with alpha dropped, and null input gives null.
        assertArrayEquals(new byte[] {(byte) 0xFF, 0, 0, 10, 20, 30}, SUP300_API.bitmapToBytes(bitmap));
        assertNull(SUP300_API.bitmapToBytes(null));
        assertNull(SUP300_API.rgbIntsToBytes(null));
    }

    @Test
    public void bgrAndBgraRowsBottomUp() {
        // Top row red, bottom row rgb(10, 20, 30)
        Bitmap bitmap = Bitmap.createBitmap(new int[] {Color.RED, Color.rgb(10, 20, 30)}, 1, 2, Bitmap.Config.ARGB_8888);
        // The bottom row comes first, and each pixel is written B, G, R. The BGRA form adds 0xFF
        // after each pixel.
        assertArrayEquals(new byte[] {30, 20, 10, 0, 0, (byte) 0xFF}, SUP300_API.bitmapToBgrBytes(bitmap));
        assertArrayEquals(new byte[] {30, 20, 10, (byte) 0xFF, 0, 0, (byte) 0xFF, (byte) 0xFF},
                SUP300_API.bitmapToBgraBytes(bitmap));
    }

    @Test
    public void saveBitmapAsBmpWritesAReadableFile() throws IOException {
        int[] pixels = {Color.RED, Color.GREEN, Color.BLUE, Color.rgb(10, 20, 30), Color.WHITE, Color.BLACK};
        Bitmap bitmap = Bitmap.createBitmap(pixels, 3, 2, Bitmap.Config.ARGB_8888);
        // The directory "missing" does not exist, so saveBitmapAsBmp has to create it.
        File file = new File(folder.getRoot(), "missing/card.bmp");
        SUP300_API.saveBitmapAsBmp(bitmap, file.getPath());

        // 78 bytes is a 54-byte header plus 6 pixels × 4 bytes, and decoding the file gives back
        // the exact colours.
        assertEquals(54 + 3 * 2 * 4, file.length());
        byte[] written = Files.readAllBytes(file.toPath());
        Bitmap read = BitmapFactory.decodeByteArray(written, 0, written.length);
        int[] readPixels = new int[6];
        read.getPixels(readPixels, 0, 3, 0, 0, 3, 2);
        assertArrayEquals(pixels, readPixels);

        File none = new File(folder.getRoot(), "none.bmp");
        // A null bitmap writes no file at all.
        SUP300_API.saveBitmapAsBmp(null, none.getPath());
        assertFalse(none.exists());
    }

    @Test
    public void bitmapToBmpBytesHeaderThenBgrRowsBottomUp() {
        Bitmap bitmap = Bitmap.createBitmap(new int[] {Color.RED, Color.rgb(10, 20, 30)}, 1, 2, Bitmap.Config.ARGB_8888);
        byte[] bmp = SUP300_API.bitmapToBmpBytes(bitmap);
        // Here each pixel takes 3 bytes, so 54 + 2 rows × 3, and these one-pixel rows are not
        // padded. The bottom pixel, rgb(10, 20, 30), comes first as 30, 20, 10.
        assertEquals(54 + 6, bmp.length);
        assertEquals('B', bmp[0]);
        assertEquals('M', bmp[1]);
        assertArrayEquals(new byte[] {30, 20, 10, 0, 0, (byte) 0xFF}, Arrays.copyOfRange(bmp, 54, 60));
    }
}
