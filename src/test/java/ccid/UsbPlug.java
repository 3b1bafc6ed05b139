/*
 * Fakes a USB smart-card reader for Robolectric tests. Each UsbPlug builds a UsbDevice with one
 * CCID interface, a bulk OUT and a bulk IN endpoint. It registers the device with the shadow
 * UsbManager and files its ThaiIdCardReader under the device name in a static table. The
 * CcidConnection shadow finds that reader by the connection's device name, hands it each OUT
 * message and keeps the answer for the next IN. grantPermission and unplug send the matching
 * broadcasts.
 */
package ccid;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plugs the ThaiIdCardReader device into Robolectric's UsbManager as a USB device with a CCID
 * interface whose bulk transfers the device answers. Test classes using it run with
 * @Config(shadows = UsbPlug.CcidConnection.class).
 */
public class UsbPlug {
    /**
     * Static so the shadow, which holds no UsbPlug, can reach the reader; this class never removes
     * entries, and the table's size numbers the next device.
     */
    private static final Map<String, ThaiIdCardReader> READERS = new HashMap<>();
    public static final String PERMISSION = "com.android.example.USB_PERMISSION";

    public final ThaiIdCardReader reader = new ThaiIdCardReader();
    public final UsbDevice device;
    public final UsbManager usbManager;
    private final Context context;

    public UsbPlug(Context context, int vendorId, int productId) {
        this.context = context;
        // Interface class 0x0B is the USB smart-card class.
        UsbInterface ccid = new UsbInterface(0, 0, "CCID", 0x0B, 0, 0);
        ccid.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "CCID", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{ccid});
        // Named after the count so far, e.g. the second plug becomes /dev/bus/usb/001/1, so each
        // name keys its own reader.
        String name = "/dev/bus/usb/001/" + READERS.size();
        device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Maker", "Smart Card Reader", "1.00",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Default());
        READERS.put(name, reader);
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
    }

    /** What the system broadcasts when the user allows the app to use the reader. */
    public void grantPermission() {
        context.sendBroadcast(new Intent(PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }

    public void unplug() {
        // Leaves the manager's list before the detach broadcast goes out.
        shadowOf(usbManager).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** A card of the given revision holding PROFILE and PHOTO. */
    public static ThaiIdCardReader.Card card(int revision) {
        return new ThaiIdCardReader.Card(revision, PROFILE, PHOTO);
    }

    public static final byte[] PHOTO = new byte[5118];
    public static final Map<String, String> PROFILE = new HashMap<>();

    static {
        // i*7 truncated to a byte varies the photo, e.g. index 37 gives 259, stored as 3, so a
        // shifted or cut copy changes its Base64.
        for (int i = 0; i < PHOTO.length; i++) PHOTO[i] = (byte) (i * 7);
        String[] fields = {
                "DocID", "1101700203451", "ThaiTitleName", "นาย", "ThaiFirstName", "สมชาย", "ThaiMiddleName", "",
                "ThaiLastName", "ใจดี", "EnglishTitleName", "Mr.", "EnglishFirstName", "Somchai",
                "EnglishMiddleName", "", "EnglishLastName", "Jaidee", "Birthdate", "25300115", "Sex", "1",
                "RequestNo", "11010012345678901234", "IssuePlace", "ที่ว่าการอำเภอเมืองนนทบุรี",
                "IssuerCode", "1234567890123", "IssueDate", "25600301", "ExpireDate", "25690114", "CardType", "01",
                "Address", "99/1", "Moo", "หมู่ที่ 4", "Trok", "", "Soi", "ซอยสุขใจ", "Thanon", "ถนนงามวงศ์วาน",
                "Tumbol", "ตำบลบางกระสอ", "Amphur", "อำเภอเมืองนนทบุรี", "Province", "จังหวัดนนทบุรี",
                "PhotoReference", "11010012345678", "ChipID", "0102030405060708", "LaserID", "ME0123456789"};
        // fields alternates key and value, so it is read two at a time.
        for (int i = 0; i < fields.length; i += 2) PROFILE.put(fields[i], fields[i + 1]);
    }

    /** Hands the bulk messages of the device's connection to its ThaiIdCardReader. */
    @Implements(UsbDeviceConnection.class)
    public static class CcidConnection extends ShadowUsbDeviceConnection {
        @RealObject
        private UsbDeviceConnection realConnection;
        private byte[] reply;

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                // The device name is read from the real connection's mDevice field, because
                // READERS is keyed by it.
                UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
                // The whole command goes to the reader at once and is reported as fully sent.
                reply = READERS.get(device.getDeviceName()).answer(Arrays.copyOfRange(buffer, offset, offset + length));
                return length;
            }
            // An IN with no pending answer returns -1. Each reply is handed out once and then
            // dropped, and anything beyond length is cut.
            if (reply == null) return -1;
            int read = Math.min(length, reply.length);
            System.arraycopy(reply, 0, buffer, offset, read);
            reply = null;
            return read;
        }
    }
}
