/*
 * Stand-in for the card reader maker's USB library class com.acs.smartcard.Reader, which no registry
 * serves. It is a small CCID host written from the USB CCID message layout: it claims the reader's
 * CCID interface and exchanges bulk messages with it (GetSlotStatus, IccPowerOn, IccPowerOff,
 * XfrBlock). Only the members the project calls are here.
 */
package com.acs.smartcard;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

public class Reader {
    public static final int CARD_ABSENT = 1;
    public static final int CARD_PRESENT = 2;
    public static final int CARD_POWER_DOWN = 0;
    public static final int CARD_COLD_RESET = 1;
    public static final int PROTOCOL_T0 = 1;
    public static final int PROTOCOL_T1 = 2;

    private static final int CARD_SPECIFIC = 6;
    private static final int VENDOR_ID = 0x072F;
    private static final int CCID_CLASS = 0x0B;
    private static final int HEADER = 10;
    private static final int TIMEOUT = 5000;

    private final UsbManager manager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface ccidInterface;
    private UsbEndpoint bulkOut;
    private UsbEndpoint bulkIn;
    private byte sequence;
    private byte[] atr;

    public Reader(UsbManager manager) {
        this.manager = manager;
    }

    public boolean isSupported(UsbDevice device) {
        return device.getVendorId() == VENDOR_ID && findCcidInterface(device) != null;
    }

    public void open(UsbDevice device) {
        UsbInterface ccid = findCcidInterface(device);
        if (ccid == null) throw new IllegalArgumentException("No CCID interface on " + device.getDeviceName());
        for (int i = 0; i < ccid.getEndpointCount(); i++) {
            UsbEndpoint endpoint = ccid.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) bulkOut = endpoint;
            else bulkIn = endpoint;
        }
        if (bulkOut == null || bulkIn == null) throw new IllegalArgumentException("No bulk endpoints on " + device.getDeviceName());
        UsbDeviceConnection opened = manager.openDevice(device);
        if (opened == null || !opened.claimInterface(ccid, true)) throw new IllegalArgumentException("Cannot open " + device.getDeviceName());
        this.device = device;
        this.connection = opened;
        this.ccidInterface = ccid;
    }

    public void close() {
        if (connection != null) {
            connection.releaseInterface(ccidInterface);
            connection.close();
            connection = null;
        }
        atr = null;
    }

    public String getReaderName() {
        return device != null ? device.getProductName() : null;
    }

    public byte[] getAtr(int slot) {
        return atr;
    }

    public int getState(int slot) {
        byte[] reply = exchange(0x65, slot, null);
        // bmICCStatus: 0 present and active (powered, protocol set), 1 present and inactive, 2 no card
        int iccStatus = reply[7] & 0x03;
        return iccStatus == 2 ? CARD_ABSENT : iccStatus == 0 ? CARD_SPECIFIC : CARD_PRESENT;
    }

    public byte[] power(int slot, int action) {
        if (action == CARD_POWER_DOWN) {
            exchange(0x63, slot, null);
            atr = null;
        } else {
            byte[] reply = exchange(0x62, slot, null);
            atr = Arrays.copyOfRange(reply, HEADER, reply.length);
        }
        return atr;
    }

    /** The reader negotiates the protocol with the card itself; this picks T=1 when it is allowed. */
    public int setProtocol(int slot, int preferredProtocols) {
        if (atr == null) throw new IllegalStateException("Card is not powered");
        return (preferredProtocols & PROTOCOL_T1) != 0 ? PROTOCOL_T1 : PROTOCOL_T0;
    }

    public int transmit(int slot, byte[] sendBuffer, int sendBufferLength, byte[] recvBuffer, int recvBufferLength) {
        byte[] reply = exchange(0x6F, slot, Arrays.copyOf(sendBuffer, sendBufferLength));
        int length = reply.length - HEADER;
        if (length > recvBufferLength) throw new IllegalArgumentException("Response is " + length + " bytes");
        System.arraycopy(reply, HEADER, recvBuffer, 0, length);
        return length;
    }

    /** Sends one CCID command message and returns the reader's reply, header included. */
    private byte[] exchange(int type, int slot, byte[] data) {
        if (connection == null) throw new IllegalStateException("Reader is not open");
        int length = data != null ? data.length : 0;
        byte[] message = new byte[HEADER + length];
        message[0] = (byte) type;
        for (int i = 0; i < 4; i++) message[1 + i] = (byte) (length >> (8 * i));
        message[5] = (byte) slot;
        message[6] = ++sequence;
        if (data != null) System.arraycopy(data, 0, message, HEADER, length);
        if (connection.bulkTransfer(bulkOut, message, message.length, TIMEOUT) != message.length)
            throw new IllegalStateException("CCID write failed");
        byte[] reply = new byte[HEADER + 65538];
        int read = connection.bulkTransfer(bulkIn, reply, reply.length, TIMEOUT);
        if (read < HEADER || reply[6] != sequence) throw new IllegalStateException("CCID read failed");
        // bmCommandStatus in bits 6-7 of bStatus: 1 means the command failed, bError tells why
        if ((reply[7] & 0xC0) != 0)
            throw new IllegalStateException(String.format("CCID command %02X failed, error %02X", type, reply[8] & 0xFF));
        return Arrays.copyOf(reply, read);
    }

    private static UsbInterface findCcidInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == CCID_CLASS) return device.getInterface(i);
        }
        return null;
    }
}
