/*
 * Finds a USB device by a fixed vendor and product ID, claims its first interface and sends fixed
 * command frames, or a BMP image wrapped in a frame, over the bulk OUT endpoint, then polls the
 * bulk IN endpoint for a status reply. SUP300_OPEN locates the device, and SUP300_INIT must return
 * 0 before any command method. Only SUP300_INIT sets the static connection and endpoints that
 * every transfer uses. Each command method queues its bytes on a chained writer thread and starts
 * a chained reader thread, which reports status 0 to the main thread through mMainHandler into
 * resultCode. The remaining static helpers convert between bitmaps, RGB/BGR byte arrays, hex
 * strings and ints, and write a 32-bit BMP file.
 */
package com.example.mylibrary;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class SUP300_API {
    private final static String TAG = SUP300_API.class.getSimpleName();//类名标签
    private  static UsbDeviceConnection connection=null;//USB设备连接
    private static final int vendorId = 11921;//USB设备的VendorID
    private static final int productId = 8212;//USB设备的ProductId
    private static UsbInterface usbInterface=null;//USB接口对象
    private static PendingIntent pendingIntent=null; //USB权限对象
    private static byte[] sendBuffer;//发送缓冲区
    /**
     * Set to msg.what by mMainHandler. Each command method returns whatever value it holds at the
     * moment the method returns.
     */
    private static long resultCode = 0;//命令执行结果状态码(默认为0)
    private static UsbEndpoint outEndpoint;//数据发送端点
    private static UsbEndpoint inEndpoint;  //数据读取端点
    /**
     * Holds the value bulkTransfer returned for the most recent transfer or chunk: the byte count
     * on success, or a negative value on failure.
     */
    public static int sendResult=-100;//发送结果(bulkTransfer返回值)
    private static Thread writeThread = null;
    private static Thread readThread = null;
    /**
     * Shared by every reader thread. A reader sets it true once the previous reader has ended, and
     * sets it false when it decodes status 0.
     */
    private static boolean running;//是否开启多线程读数据
    private static int readResult = -100;//读取失败(默认)
    /**
     * Holds the last four-byte status decoded by the reader thread. It keeps its previous value
     * when a read returns 8 bytes or fewer.
     */
    private static long readStatus = -100;//读取状态码(默认)

    private static Handler mMainHandler;
    //获取USB设备
    public static UsbDevice SUP300_OPEN(UsbManager usbManager) {
        //获取USB设备
        if (usbManager != null) {
            // Returns the first attached device whose vendor and product IDs both match. With no
            // match, or with a null manager, the result is null.
            HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
            Iterator<UsbDevice> iterator = deviceMap.values().iterator();
            while (iterator.hasNext()) {
                UsbDevice usbDevice = iterator.next();
                if (usbDevice.getVendorId() == vendorId && usbDevice.getProductId() == productId) {
                    return usbDevice;
                }
            }
            return  null;
        }else {
            return null;
        }
    }

    //USB初始化
    @SuppressLint("HandlerLeak")
    public static long SUP300_INIT(UsbManager usbManager,UsbDevice device) {
        // Status replies land here: keep the code
        mMainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The reader thread posts a message only when the decoded status is 0, so this
                // handler only ever stores 0 in resultCode.
                resultCode = msg.what;
            }
        };
        // The handler has already been replaced at this point, so every call swaps it, even when
        // the device is null.
        if (device == null){//设备为空
            return -51;
        }
        //获取USB接口
        for (int i = 0; i < device.getInterfaceCount(); i++){
            // The break means only interface 0 is ever used. Later interfaces are never tried.
            usbInterface = device.getInterface(i);
            break;
        }
        if (usbInterface != null) {
            UsbDeviceConnection mconnection = null;

            // Permission is checked before any open. Without permission the request is sent
            // asynchronously and -53 is returned at once, so the caller must call this again after
            // permission is granted.
            if (usbManager.hasPermission(device)) {
                //创建USB连接
                mconnection = usbManager.openDevice(device);
                if (mconnection == null) {
                    return -52;//52 USB设备连接失败
                }
                // The second argument, true, forces the claim and detaches any kernel driver bound
                // to the interface. On failure the just-opened connection is closed, so no handle
                // is left behind.
                if (mconnection.claimInterface(usbInterface, true)) {
                    connection = mconnection;
                    assignEndpoints(connection, usbInterface);
                } else {
                    mconnection.close();
                    return -54;// the interface can't be claimed
                }
            } else {
                usbManager.requestPermission(device, pendingIntent);
                return -53;//53 无访问设备权限
            }
        } else {
            return -54;//USB接口获取失败
        }
        // 0 is returned only after the connection and the endpoints have been stored in the static
        // fields.
        return 0;
    }
    //USB端点分配
    private static void assignEndpoints(UsbDeviceConnection connection, UsbInterface usbInterface) {
        // Endpoints are chosen by position only: index 0 is used for sending and index 1 for
        // reading, and their directions are not checked.
        if (usbInterface.getEndpoint(0) != null) {
            outEndpoint = usbInterface.getEndpoint(0);
        }
        if (usbInterface.getEndpoint(1) != null) {
            inEndpoint = usbInterface.getEndpoint(1);
        }
    }
    //发送进卡指令 HCL
    public static long SUP300_HopperCardLoading(UsbManager usbManager,UsbDevice device){
        // Every command frame has the same layout: three prefix bytes, an ASCII mnemonic, a space,
        // argument bytes, and a final 0x0D. This frame is 9 bytes long.
        byte[] byte_command= new byte[9];
        byte_command[0] = 0x1B;
        byte_command[1] = 0x31;
        byte_command[2] = 0x2A;
        byte_command[3] = (byte) 'H';
        byte_command[4] = (byte) 'C';
        byte_command[5] = (byte) 'L';
        byte_command[6] = (byte) ' ';
        byte_command[7] = 0x33;
        byte_command[8] = 0x0D;

        // Opening the device here is used only as a reachability check, closed straight away;
        // transfers go over the static connection that SUP300_INIT set up.
        UsbDeviceConnection deviceConnection = usbManager.openDevice(device);
        if (deviceConnection == null) {// 打开设备失败则返回 -2
            return -2;
        }
        deviceConnection.close();

        // sendBuffer keeps a copy of the last frame queued. The writer thread is given the
        // original array.
        sendBuffer = Arrays.copyOf(byte_command, byte_command.length);
        sendBufferAsync(byte_command);
        startReadThread();
        // The write and read threads have only just started, so the value returned is the
        // resultCode left over from an earlier reply. It does not reflect this command.
        return resultCode;
    }

    public static long SUP300_EjectToStacker(UsbManager usbManager,UsbDevice device){
        // 11-byte frame with two argument bytes separated by a space. Apart from its -1
        // open-failure code, it follows the same open-check, queue, read and return pattern as
        // SUP300_HopperCardLoading.
        byte[] byte_command= new byte[11];
        byte_command[0] = 0x1B;
        byte_command[1] = 0x31;
        byte_command[2] = 0x2A;
        byte_command[3] = (byte) 'E';
        byte_command[4] = (byte) 'T';
        byte_command[5] = (byte) 'S';
        byte_command[6] = (byte) ' ';
        byte_command[7] = 0x30;
        byte_command[8] = ' ';
        byte_command[9] = 0x30;
        byte_command[10] = 0x0D;
        UsbDeviceConnection deviceConnection = usbManager.openDevice(device);

        if (deviceConnection == null) {// 打开设备失败则返回 -1
            return -1;
        }
        deviceConnection.close();

        sendBuffer = Arrays.copyOf(byte_command, byte_command.length);
        sendBufferAsync(byte_command);
        startReadThread();
        return resultCode;
    }

    public  static long SUP300_SetRibbonType(UsbManager usbManager,UsbDevice device){
        // 9-byte frame whose third prefix byte differs from the other commands. It has one
        // argument byte and follows the same queue-and-read pattern.
        byte[] byte_command= new byte[9];
        byte_command[0] = 0x1B;
        byte_command[1] = 0x31;
        byte_command[2] = 0x25;

        byte_command[3] = (byte) 'S';
        byte_command[4] = (byte) 'R';
        byte_command[5] = (byte) 'T';
        byte_command[6] = ' ';

        byte_command[7] = 0x31;
        byte_command[8] = 0x0D;

        UsbDeviceConnection deviceConnection = usbManager.openDevice(device);
        if (deviceConnection == null) {// 打开设备失败则返回 -1
            return -1;
        }
        deviceConnection.close();

        sendBuffer = Arrays.copyOf(byte_command, byte_command.length);
        sendBufferAsync(byte_command);
        startReadThread();
        return resultCode;
    }

    public static long SUP300_ClearImageBuffer(UsbManager usbManager, UsbDevice device){
        // 9-byte frame with a single argument byte. It follows the same queue-and-read pattern as
        // the other commands.
        byte[] byte_command= new byte[9];
        byte_command[0] = 0x1B;
        byte_command[1] = 0x31;
        byte_command[2] = 0x40;

        byte_command[3] = (byte) 'C';
        byte_command[4] = (byte) 'I';
        byte_command[5] = (byte) 'B';
        byte_command[6] = ' ';

        byte_command[7] = 0x30;
        byte_command[8] = 0x0D;

        UsbDeviceConnection deviceConnection = usbManager.openDevice(device);
        if (deviceConnection == null) {// 打开设备失败则返回 -1
            return -1;
        }
        deviceConnection.close();

        sendBuffer = Arrays.copyOf(byte_command, byte_command.length);
        sendBufferAsync(byte_command);
        startReadThread();
        return resultCode;
    }

    public static long SUP300_ImageDownloadforPrinting(UsbManager usbManager,UsbDevice device,Bitmap bitmap){
        // The size is exact: 17 header bytes, then a BMP of 54 header bytes plus 672*1032*3 =
        // 2080512 pixel bytes (2080566 in total), then one 0x0D. 17 + 2080566 + 1 = 2080584.
        byte[] byte_Image_Info= new byte[2080584];
        byte_Image_Info[0] = 0x1B;
        byte_Image_Info[1] = 0x31;

        byte_Image_Info[2] = 0x40;
        byte_Image_Info[3] = (byte) 'I';
        byte_Image_Info[4] = (byte) 'D';
        byte_Image_Info[5] = (byte) 'P';
        byte_Image_Info[6] = ' ';

        byte_Image_Info[7] = 0x30;
        byte_Image_Info[8] = ' ';
        byte_Image_Info[9] = 0x32;
        byte_Image_Info[10] = 0x30;
        byte_Image_Info[11] = (byte) '8';
        byte_Image_Info[12] = (byte) '0';
        byte_Image_Info[13] = (byte) '5';
        byte_Image_Info[14] = (byte) '6';
        byte_Image_Info[15] = (byte) '6';
        byte_Image_Info[16] = ' ';
        //在672x1032的白底图上绘制缩放后的图像
        Bitmap backBmp = Bitmap.createBitmap(672,1032, Bitmap.Config.ARGB_8888);
        // The white 672x1032 canvas is the only bitmap converted below. The caller's bitmap is
        // only drawn onto it.
        Canvas canvas = new Canvas(backBmp);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStrokeWidth(5);
        canvas.drawBitmap(backBmp, new Matrix(), paint);
        canvas.drawColor(Color.WHITE);
        // The input is stretched to exactly 672x1032 without keeping its aspect ratio, then drawn
        // at the origin, so it covers the whole white background.
        bitmap= Bitmap.createScaledBitmap(bitmap, 672, 1032, true);
        canvas.drawBitmap(bitmap, new Matrix(), paint);
        canvas.save();
        canvas.restore();

        // bitmapToBmpBytes always returns an array here, so this null check never triggers. The
        // BMP is 2080566 bytes, which fills offsets 17 to 2080582.
        byte[] bmpBytes =  bitmapToBmpBytes(backBmp);
        if (bmpBytes == null){
            return -1;
        }

        for (int i=0;i<bmpBytes.length;i++){
            byte_Image_Info[i+17] = bmpBytes[i];
        }
        // The terminator lands at 2080566 + 17 = 2080583, the last index of the buffer.
        byte_Image_Info[bmpBytes.length+17] = 0x0D;

        UsbDeviceConnection deviceConnection = usbManager.openDevice(device);
        if (deviceConnection == null) {
            return -1;
        }
        deviceConnection.close();
        sendBuffer = Arrays.copyOf(byte_Image_Info, byte_Image_Info.length);
        sendBufferAsync(byte_Image_Info);
        startReadThread();
        return resultCode;
    }

    public static  long SUP300_DoPrintBuffer(UsbManager usbManager,UsbDevice device){
        // 13-byte frame with five argument bytes after the mnemonic. It is sent and read like the
        // other commands.
        byte[] byte_command= new byte[13];
        byte_command[0] = 0x1B;
        byte_command[1] = 0x31;

        byte_command[2] = 0x40;
        byte_command[3] = (byte) 'D';
        byte_command[4] = (byte) 'P';
        byte_command[5] = (byte) 'B';
        byte_command[6] = ' ';
        byte_command[7] = 0x31;
        byte_command[8] = 0x30;
        byte_command[9] = 0x30;
        byte_command[10] = 0x30;
        byte_command[11] = 0x30;
        byte_command[12] = 0x0D;

        UsbDeviceConnection deviceConnection = usbManager.openDevice(device);
        if (deviceConnection == null) {
            return -1;
        }
        deviceConnection.close();
        sendBuffer = Arrays.copyOf(byte_command, byte_command.length);
        sendBufferAsync(byte_command);
        startReadThread();
        return resultCode;
    }
    //发送指令
    private static void sendBufferAsync(final byte[] data) {
        // Runs on its own thread so the caller never blocks on USB. Each call starts a new thread
        // and overwrites writeThread; it first waits for the previous one, so commands go out
        // whole and in order.
        final Thread previousWrite = writeThread;
        // The thread captures previousWrite before writeThread is replaced, which builds a chain
        // in which each writer waits for the one started before it.
        writeThread = new Thread() {
            @Override
            public void run() {
                try {
                    // If interrupted while waiting, this writer returns without sending its data.
                    if (previousWrite != null) previousWrite.join();
                } catch (InterruptedException e) {
                    return;
                }
                // Transfers larger than 16384 bytes are sent in 16384-byte chunks. For 2080584
                // bytes that is 127 chunks: 126 full ones and a final chunk of 16200 bytes.
                if (data.length > 16384) {
                    // Rounds up: with 2080584 bytes, 2080584 / 16384 = 126, and the remainder
                    // 16200 adds one more chunk, giving 127.
                    int count = data.length / 16384;
                    if (data.length % 16384 > 0)
                        count += 1;
                    byte[] chunk = null;
                    for (int i = 0; i < count; i++) {
                        // The final chunk ends at the end of data.
                        chunk = Arrays.copyOfRange(data, i * 16384, Math.min(data.length, 16384 + i * 16384));
                        // A timeout of 0 lets bulkTransfer wait without limit. sendResult is
                        // overwritten on each chunk, so after the loop it reflects only the last
                        // chunk, and a failed chunk does not stop the loop.
                        sendResult = connection.bulkTransfer(outEndpoint, chunk,chunk.length, 0);
                    }
                } else {
                    sendResult = connection.bulkTransfer(outEndpoint, data, data.length, 0);
                }
            }
        };
        writeThread.start();
    }
    //接收
    private static void startReadThread() {



        // Once the previous read thread has ended, polls the IN endpoint every 200 ms for as long
        // as running stays true. A status of 0 is posted to mMainHandler as message.what = 0 and
        // ends the loop.
        final Thread previousRead = readThread;
        // The thread captures previousRead before readThread is replaced, so a new reader starts
        // polling only after the previous reader's loop has ended.
        readThread = new Thread() {
            @Override
            public void run() {

                Looper.prepare();
                try {
                    if (previousRead != null) previousRead.join();
                } catch (InterruptedException e) {
                    return;
                }
                // This is set only after the join, so a reader that has already finished cannot
                // clear the flag for this new reader.
                running = true;
                byte[] read_buffer;
                while (running) {

                    // A fresh 10-byte buffer is used on each pass, so bytes from an earlier read
                    // never carry into a later decode.
                    read_buffer = new byte[10];
                    try {
                        // Each read waits up to 2000 ms. A timeout returns a negative value, which
                        // skips the decode and leaves the loop polling.
                        readResult = connection.bulkTransfer(inEndpoint, read_buffer, read_buffer.length, 2000);
                        // At least 9 bytes must have arrived before indices 5 to 8 are read. These
                        // bytes are read little-endian, with byte 8 as the most significant: 05 00
                        // 00 00 gives 5, which keeps polling, and only four zero bytes end the
                        // loop.
                        if (readResult > 8 && read_buffer != null) {
                            // 转换4字节码为 int
                            readStatus = ((read_buffer[8] & 0xFF) << 24) | ((read_buffer[7] & 0xFF) << 16) |
                                    ((read_buffer[6] & 0xFF) << 8) | (read_buffer[5] & 0xFF);
                            // Statuses other than 0 are stored in readStatus but never posted, so
                            // the caller cannot see them through resultCode.
                            if (readStatus == 0){
                                Message message = new Message();
                                message.what = (int) readStatus;
                                mMainHandler.sendMessage(message);
                                running = false;
                            }
                        }

                        // Sleeping 200 ms plus the read timeout sets the polling interval. The
                        // sleep is skipped when the read throws, because the catch comes after it.
                        Thread.sleep(200);
                    } catch (Exception e) {
                        // Any exception, including one from a null connection or endpoint, is only
                        // printed, and the loop goes on polling while running stays true.
                        e.printStackTrace();
                    }
                }
                // Reached only after running turns false; the looper quits so the thread ends.
                Looper.myLooper().quit();
                Looper.loop();
            }
        };
        readThread.start();
    }

    public static byte[] intToBytes(int value) {
        // Little-endian: 0x12345678 becomes bytes 78 56 34 12. The cast to byte keeps the low 8
        // bits, so the sign carried by the shift in the last step does not matter.
        byte[] buffer = new byte[4];
        // 由低位到高位
        buffer[0] = (byte) (value & 0xff);
        buffer[1] = (byte) ((value & 0xff00) >> 8);
        buffer[2] = (byte) ((value & 0xff0000) >> 16);
        buffer[3] = (byte) ((value & 0xff000000) >> 24);
        return buffer;
    }
    public static int bytesToInt(byte[] result )
    {
        int value =0;
        // Reads big-endian, with result[0] as the most significant byte, so bytes 12 34 56 78 give
        // 0x12345678. The array needs at least four elements.
        value = (((result[0] & 0xFF) << 8 | (result[1] & 0xFF)) << 8 | (result[2] & 0xFF)) << 8 | (result[3] & 0xFF);
        return value;
    }
    public static char byte2char(byte b) {
        // A plain cast: a negative byte such as 0x80 sign-extends to char 0xFF80, not 0x0080.
        return (char) b;
    }

    // HEX
    private final static byte[] hex = "0123456789ABCDEF".getBytes();

    // parse a hex char into its value
    private static int parse(char c) {
        // The checks run from highest to lowest: 'a'-'f' are tested first, then 'A'-'F', then
        // digits. Masking to 4 bits means any character yields a value from 0 to 15 and nothing
        // throws.
        if (c >= 'a'){
            return (c - 'a' + 10) & 0x0f;
        }
        if (c >= 'A'){
            return (c - 'A' + 10) & 0x0f;
        }
        return (c - '0') & 0x0f;
    }

    // convert bytes Array into HexString
    public static String Bytes2HexString(byte[] b) {
        // Each byte becomes two uppercase characters, high nibble first. The & 0x0f after the
        // shift removes sign extension, so byte 0xAB gives "AB", not a negative index.
        byte[] buff = new byte[2 * b.length];
        for (int i = 0; i < b.length; i++) {
            buff[2 * i] = hex[(b[i] >> 4) & 0x0f];
            buff[2 * i + 1] = hex[b[i] & 0x0f];
        }
        return new String(buff);
    }

    // convert HexString to bytes Array
    public static byte[] HexString2Bytes(String hexstr) {
        // An odd-length string has its last character ignored, because the output length rounds
        // down: "ABC" gives one byte, 0xAB.
        byte[] b = new byte[hexstr.length() / 2];
        int j = 0;
        for (int i = 0; i < b.length; i++) {
            char c0 = hexstr.charAt(j++);
            char c1 = hexstr.charAt(j++);
            b[i] = (byte) ((parse(c0) << 4) | parse(c1));
        }
        return b;
    }

    /**
     * rgb字节转bitmap
     */
    public static Bitmap createMyBitmap(byte[] bytes, int imageWidth, int imageHeight) {
        Bitmap b = null;
        // Pixels come from bytes taken three at a time as R, G, B. With too few pixels for
        // imageWidth*imageHeight, createBitmap throws and null is returned.
        int[] pic = bytesToRgbInts(bytes);
        if (pic == null) {
            return null;
        }
        try {
            // The stride equals imageWidth, so the int array is read as tightly packed rows
            // starting at offset 0.
            b = Bitmap.createBitmap(pic, 0, imageWidth, imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            return b;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * 三个byte值变一个int值
     *
     * @param bytes rgb
     */
    private static int[] bytesToRgbInts(byte[] bytes) {
        int length = bytes.length;
        // An empty array gives null rather than a zero-length pixel array.
        if (length == 0) {
            return null;
        }
        int lost = 0;
        // A trailing partial pixel of 1 or 2 bytes adds one extra slot. Its color bytes are
        // dropped: 7 bytes give two full pixels and a third that is opaque black.
        if (length % 3 != 0) {
            lost = 1;
        }
        int[] res = new int[length / 3 + lost];
        if (lost == 0) {
            for (int i = 0; i < res.length; i++) {
                // Alpha is forced to 0xFF. Each byte is masked after the shift so that its sign
                // cannot spill into the higher channels.
                res[i] =
                        0xff << 24
                                | (((bytes[i * 3] << 16) & 0x00ff0000)
                                | ((bytes[i * 3 + 1] << 8) & 0x0000ff00)
                                | (bytes[i * 3 + 2] & 0x000000ff));
            }
        } else {
            for (int i = 0; i < res.length - 1; i++) {
                res[i] =
                        0xff << 24
                                | (((bytes[i * 3] << 16) & 0x00ff0000)
                                | ((bytes[i * 3 + 1] << 8) & 0x0000ff00)
                                | (bytes[i * 3 + 2] & 0x000000ff));
            }
            res[res.length - 1] = 0xff << 24;
        }
        return res;
    }


    /**
     * bitmap转rgb
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        // getPixels returns ARGB ints row by row from the top. rgbIntsToBytes then drops alpha,
        // leaving width*height*3 bytes in R, G, B order.
        if (bitmap == null) {
            return null;
        }
        byte[] res = null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        res = rgbIntsToBytes(pixels);
        return res;
    }


    /**
     * rgbInts转bytes
     */
    public static byte[] rgbIntsToBytes(int[] ints) {
        if (ints == null) {
            return null;
        }
        byte[] res = new byte[ints.length * 3];

        for (int i = 0; i < ints.length; i++) {
            // Takes bits 23..16, 15..8 and 7..0 as R, G and B; the alpha in bits 31..24 is
            // discarded. 0xFF102030 gives 10 20 30.
            res[i * 3] = (byte) ((ints[i] >> 16) & 0xff);
            res[i * 3 + 1] = (byte) ((ints[i] >> 8) & 0xff);
            res[i * 3 + 2] = (byte) (ints[i] & 0xff);
        }
        return res;
    }

    public static byte[] bitmapToBgrBytes(Bitmap srcBitmap)
    {
        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();
        // Three bytes per pixel with no row padding, so the result is not padded to BMP's 4-byte
        // row rule unless width*3 is already a multiple of 4.
        int dataSize = width*height*3;
        byte[] res = new byte[dataSize];
        int col = 0;
        int byteIndex = 0;
        int bmpRow = 0;
        int row = 0;
        int bytesPerLine = width * 3;

        int clr = 0;
        // Source row 0 is written to the last output row, which stores the image bottom-up: with
        // height 3, rows 0, 1, 2 go to slots 2, 1, 0.
        for(row=0, bmpRow=height-1;row< height;row++, bmpRow--)
        {
            // byteIndex is recomputed as col*3 after col is incremented, so it always points at
            // the current column's first byte.
            for(col = 0, byteIndex = 0; col< width; col++, byteIndex = col * 3)
            {
                clr = srcBitmap.getPixel(col, row);

                res[bmpRow*bytesPerLine+ byteIndex] = (byte) Color.blue(clr);
                res[bmpRow*bytesPerLine+ byteIndex+1] = (byte) Color.green(clr);
                res[bmpRow*bytesPerLine+ byteIndex+2] = (byte) Color.red(clr);
            }
        }
        return res;
    }
    public static byte[] bitmapToBgraBytes(Bitmap srcBitmap)
    {
        int nBmpWidth = srcBitmap.getWidth();
        int nBmpHeight = srcBitmap.getHeight();
        // Four bytes per pixel, so every row is a multiple of 4 bytes and needs no padding. Rows
        // are flipped bottom-up as in bitmapToBgrBytes.
        int bufferSize = nBmpHeight * nBmpWidth * 4;
        byte[] bmpData = new byte[bufferSize];

        int wWidth = nBmpWidth * 4;
        int row = 0, bmpRow = nBmpHeight - 1;
        for (; row < nBmpHeight; ++row, --bmpRow)
        {
            int col = 0, byteIndex = 0;
            for (; col < nBmpWidth; col ++, byteIndex += 4)
            {
                int clr = srcBitmap.getPixel(col, row);
                bmpData[bmpRow * wWidth + byteIndex] = (byte)Color.blue(clr);
                bmpData[bmpRow * wWidth + byteIndex + 1] = (byte) Color.green(clr);
                bmpData[bmpRow * wWidth + byteIndex + 2] = (byte) Color.red(clr);
                // The fourth byte is always 0xFF. The bitmap's own alpha is not copied.
                bmpData[bmpRow * wWidth + byteIndex + 3] = (byte) 0xff;
            }
        }

        return bmpData;
    }

    public static void saveBitmapAsBmp(Bitmap bitmap, String fileNameFullPath){
        // A null bitmap returns without creating a directory or file. Any existing file at the
        // path is deleted and rewritten.
        if (bitmap == null){
            return;
        }
        int nBmpWidth = bitmap.getWidth();
        int nBmpHeight = bitmap.getHeight();
        // The size is 4 bytes per pixel, matching bitmapToBgraBytes: for 672x1032 it is 2774016,
        // so bfSize is 2774016 + 54 = 2774070.
        int bufferSize = nBmpHeight * nBmpWidth * 4;

        FileOutputStream fileos = null;
        try{
            File file = new File(fileNameFullPath);
            File fileParent = file.getParentFile();
            // Missing parent directories are created before the stream is opened, so the
            // FileOutputStream does not fail on an absent folder.
            if (!fileParent.exists()){
                fileParent.mkdirs();
            }
            if (file.exists()){
                file.delete();
            }

            fileos = new FileOutputStream(fileNameFullPath);

            /**
             * BMP File Header 定义====================================
             */
            int bfType = 0x4d42;					//	WORD  位图文件的类型，必须为“BM”(1-2字节）
            long bfSize = 14+40+bufferSize;			//	DWORD 位图文件的大小(3-6字节）
            int bfReserved1 = 0;					//	WORD  位图文件保留字，必须为0(7-8字节）
            int bfReserved2 = 0;					//	2 bytes (9-10)
            long bfOffBits = 14+40;					//	DWORD 位图数据的起始位置，以相对于位图  (11-14字节）
            //	文件头的偏移量表示，以字节为单位
            writeUInt16(fileos, bfType);
            writeUInt32(fileos, bfSize);
            writeUInt16(fileos, bfReserved1);
            writeUInt16(fileos, bfReserved2);
            writeUInt32(fileos, bfOffBits);
            /**
             * BMP Info Header 定义================================
             */
            // InfoHeader  信息头
            long biSize = 40;						//  信息头的大小为：40(15-18字节）
            // 信息头：位图宽度 nBmpWidth(19-22字节）
            // 信息头：位图高度 nBmpHeight(23-26字节）
            int biPlanes = 1;				//  信息头：目标设备的位平面为：1(27-28字节）

            // 信息头：每个像素的位数为
            // 单色1bit
            // 16色为4bit
            // 256色为8bit
            // 增强色为16bit
            // 真彩色为24bit
            // 32位强化真彩色为32bit
            int biBitCount = 32;			//(29-30字节）

            long biCompression = 0;					// 信息头：位图是否被压缩过(31-34字节）
            long biSizeImage = 0;					// 信息头：原始位图数据的长度，biCompression为0时可忽略(35-38字节）
            long biXpelsPerMeter = 0;				// 信息头：目标设备的水平像素数/米(39-42字节）
            long biYPelsPerMeter = 0;				// 信息头：目标设备的垂直像素数/米(43-46字节）
            long biClrUsed = 0;						// 信息头：位图实际使用的彩色表中的颜色索引数(47-50字节）
            long biClrImportant =  0;				// 信息头：对图象显示有重要影响的颜色索引数(51-54字节）
            writeUInt32(fileos, biSize);
            // A positive height marks the rows as stored bottom-up, as bitmapToBgraBytes writes them.
            writeInt32(fileos, nBmpWidth);
            // Width and height are written unchanged from the bitmap. The fields that follow are
            // written in BMP header order, giving the 54-byte header that bfOffBits points past.
            writeInt32(fileos, nBmpHeight);
            writeUInt16(fileos, biPlanes);
            writeUInt16(fileos, biBitCount);

            writeUInt32(fileos, biCompression);
            writeUInt32(fileos, biSizeImage);

            writeInt32(fileos, biXpelsPerMeter);
            writeInt32(fileos, biYPelsPerMeter);

            writeUInt32(fileos, biClrUsed);
            writeUInt32(fileos, biClrImportant);

            // The pixel data follows the 54 header bytes directly, matching bfOffBits = 54.
            byte[] bmpData = bitmapToBgraBytes(bitmap);
            fileos.write(bmpData);
            fileos.flush();
        }
        catch(FileNotFoundException e) {
            e.printStackTrace();
        }
        catch(IOException e){
            e.printStackTrace();
        }
        finally {
            // Closed whether or not a write failed
            if (fileos != null) {
                try {
                    fileos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    public static byte[] bitmapToBmpBytes(Bitmap bitmap){
        int nBmpWidth = bitmap.getWidth();
        int nBmpHeight = bitmap.getHeight();
        // Three bytes per pixel with no row padding. For the 672-pixel width used by the image
        // command, a row is 2016 bytes, already a multiple of 4.
        int bufferSize = nBmpHeight * nBmpWidth * 3;

            // 固定的54字节BMP文件头
            byte[] header =  {0x42, 0x4D, 0x36, (byte)0xBF, 0x1F, 0x00, 0x00, 0x00, 0x00, 0x00, 0x36, 0x00, 0x00, 0x00,
                    0x28, 0x00, 0x00, 0x00, (byte)0xA0, 0x02, 0x00, 0x00, 0x08, 0x04, 0x00, 0x00, 0x01, 0x00,
                    0x18, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte)0xBF, 0x1F, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};


            //RGB-->BGR
            byte[] bmpData = new byte[bufferSize];
            // The copy flips rows so that source row 0 becomes the last row in bmpData, giving the
            // bottom-up order a BMP with a positive height expects.
            int wWidth = nBmpWidth * 3;
            int row = 0, bmpRow = nBmpHeight - 1;
            for (; row < nBmpHeight; ++row, --bmpRow) {
                int col = 0, byteIndex = 0;
                for (; col < nBmpWidth; col++, byteIndex += 3) {
                    int clr = bitmap.getPixel(col, row);
                    bmpData[bmpRow * wWidth + byteIndex] = (byte) Color.blue(clr);
                    bmpData[bmpRow * wWidth + byteIndex + 1] = (byte) Color.green(clr);
                    bmpData[bmpRow * wWidth + byteIndex + 2] = (byte) Color.red(clr);
                }
            }
            // The fixed header is not computed from this bitmap's size, so the result is a fixed
            // 54 bytes followed by width*height*3 bytes of BGR data.
            byte[] res = new byte[bmpData.length + header.length];
            int i = 0;
            for (i = 0; i < header.length; i++)
                res[i] = header[i];
            for (i = 0; i < bmpData.length; i++)
                res[i + header.length] = bmpData[i];

            return res;

    }
    // written as little-endian for Intel platform
    private static void writeUInt16(FileOutputStream fileos, int value)
            throws IOException
    {
        // Low byte first: 0x4D42 is written as 42 4D.
        byte[] b = new byte[2];
        b[0] = (byte)(value & 0xFF);
        b[1] = (byte)((value>>8) & 0xFF);
        fileos.write(b);
    }

    // written as little-endian for intel
    private static void writeUInt32(FileOutputStream fileos, long value)
            throws IOException
    {
        // Low byte first: 54 is written as 36 00 00 00. Bits above 31 in the long are ignored.
        byte[] b = new byte[4];
        b[0] = (byte)(value & 0xFF);
        b[1] = (byte)((value>>8) & 0xFF);
        b[2] = (byte)((value>>16) & 0xFF);
        b[3] = (byte)((value>>24) & 0xFF);
        fileos.write(b);
    }

    static void writeInt32(FileOutputStream fileos, long i)
            throws IOException
    {
        // Writes the same four low-order bytes as writeUInt32. A negative value comes out in two's
        // complement: -1 gives FF FF FF FF.
        byte[] b = new byte[4];
        b[0] = (byte)(i & 0xFF);
        b[1] = (byte)((i >> 8) & 0xFF);
        b[2] = (byte)((i >> 16) & 0xFF);
        b[3] = (byte)((i >> 24) & 0xFF);

        fileos.write(b);
    }
}
