/*
 * Adapts a CcidReaderDriver to ICardTerminal: open connects the driver to a USB device, connect
 * powers the card and keeps its ATR, and transmit exchanges APDUs. Until open has created the
 * driver, every other driver-backed method does nothing or returns false or null. The recvData
 * buffer and recvLen are shared by the control calls, and getBuffer exposes the last control
 * response.
 */
package com.peltezo.acs_idcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.peltezo.idthaibaselib.ICardTerminal;

public class OtgCardTerminal implements ICardTerminal {
    /**
     * Reused by every control call: recvLen[0] is set to the buffer size before each call and
     * holds the returned length afterwards.
     */
    private byte[] recvData = new byte[100];
    private int[] recvLen = new int[1];
    private int lastErr = 0;
    private byte[] atr = null;
    private CcidReaderDriver alcorReader;

    public OtgCardTerminal() {
    }

    public boolean open(Object... args) {
        // Expects args[0] to be the UsbManager and args[1] the UsbDevice.
        UsbManager manager = (UsbManager) args[0];
        UsbDevice device = (UsbDevice) args[1];
        alcorReader = new CcidReaderDriver(manager);
        try {
            alcorReader.SCardConnect(device);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public void close() {
        if (alcorReader != null)
            alcorReader.SCardDisconnect();
    }

    public byte[] getATR() {
        return atr;
    }

    public boolean isCardPresent() {
        if (alcorReader != null) {
            recvLen[0] = 100;
            lastErr = alcorReader.SCardControl(0x06, null, 0, recvData, recvLen);
            if (lastErr == 0) {
                // Status is the low two bits of byte 7 of the reply to control code 0x06; values 0
                // and 1 count as present, 2 and 3 do not.
                byte iccStatus = (byte) (recvData[7] & 0x03);
                return iccStatus == 0x00 || iccStatus == 0x01;
            }
        }
        return false;
    }

    public boolean connect(String protocol) {
        if (alcorReader != null) {
            recvLen[0] = 100;
            lastErr = alcorReader.SCardControl(CcidReaderDriver.ALCOR_CMD_POWER_ON, null, 0, recvData, recvLen);
            if (lastErr == 0) {
                // The power-on reply is copied to an array of its exact length and kept as the ATR
                // that getATR returns.
                atr = new byte[recvLen[0]];
                System.arraycopy(recvData, 0, atr, 0, recvLen[0]);
                return true;
            }
        }
        return false;
    }

    public void disconnect() {
        if (alcorReader != null) {
            recvLen[0] = 100;
            alcorReader.SCardControl(CcidReaderDriver.ALCOR_CMD_POWER_OFF, null, 0, recvData, recvLen);
        }
    }

    public byte[] transmit(byte[] data) {
        // A fresh 300-byte receive buffer on each call, so the returned array is not shared with
        // later calls.
        byte[] rcv = new byte[300];
        recvLen[0] = 300;
        if (alcorReader != null) {
            lastErr = alcorReader.SCardTransmit(data, data.length, rcv, recvLen);
            if (lastErr == 0) {
                byte[] result = new byte[recvLen[0]];
                System.arraycopy(rcv, 0, result, 0, recvLen[0]);
                return result;
            }
        }
        return null;
    }

    public int getBuffer(byte[] buffer) {
        // Copies all 100 bytes, so buffer must hold at least 100; the return value is the length
        // of the last response.
        System.arraycopy(recvData, 0, buffer, 0, 100);
        return recvLen[0];
    }

    public int getBatteryLevel() {
        return 0; // no support
    }

    public String getName() {
        return "ACS ACR38";
    }

    public String getSerialNumber() {
        return null; // no support
    }
}
