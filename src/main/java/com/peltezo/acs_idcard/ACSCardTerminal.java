/*
 * Adapts the com.acs.smartcard Reader to the ICardTerminal contract, always addressing slot 0.
 * open must succeed before the other calls, because it creates the Reader: getATR and getName use
 * it unguarded, while isCardPresent, connect, disconnect and transmit swallow exceptions and
 * return false, nothing or an empty array.
 */
package com.peltezo.acs_idcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.acs.smartcard.Reader;
import com.peltezo.idthaibaselib.ICardTerminal;

public class ACSCardTerminal implements ICardTerminal {
    private int _slot = 0;
    private Reader _acsReader = null;

    public boolean open(Object ...params) {
        // params must hold a UsbDevice followed by a UsbManager; a wrong type or count throws
        // here, outside the try, instead of returning false.
        UsbDevice device = (UsbDevice) params[0];
        UsbManager manager = (UsbManager) params[1];
        _acsReader = new Reader(manager);

        try {
            _acsReader.open(device);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public void close() {
        if (_acsReader != null) {
            _acsReader.close();
        }
    }

    public byte[] getATR() {
        return _acsReader.getAtr(_slot);
    }

    public String getName() {
        return _acsReader.getReaderName();
    }

    public boolean isCardPresent() {
        try {
            // A powered or negotiated card is still present.
            return _acsReader.getState(_slot) > Reader.CARD_ABSENT;
        }catch (Exception ignored) {}

        return false;
    }

    public boolean connect(String protocol) {
        try {
            // The protocol argument is ignored: the card is cold-reset, then either T=0 or T=1 is
            // accepted.
            _acsReader.power(_slot, Reader.CARD_COLD_RESET);
            _acsReader.setProtocol(_slot, Reader.PROTOCOL_T0 | Reader.PROTOCOL_T1);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public void disconnect() {
        try {
            _acsReader.power(_slot, Reader.CARD_POWER_DOWN);
        }catch(Exception ignored){}
    }

    public byte[] transmit(byte[] apduBytes) {
        // At most 300 response bytes are accepted. A reply under 2 bytes cannot carry a status
        // word, so it yields an empty array, as does any exception; otherwise the array is trimmed
        // to the length received.
        byte[] responseApdu = new byte[300];
        int responseApduLength = 300;
        int responseLength = 0;

        try {
            responseLength = _acsReader.transmit(_slot, apduBytes, apduBytes.length, responseApdu, responseApduLength);
            if (responseLength < 2) {
                return new byte[0];
            }
            byte[] resultBytes = new byte[responseLength];
            System.arraycopy(responseApdu, 0, resultBytes, 0, responseLength);

            return resultBytes;
        }catch (Exception ignored) {}

        return new byte[0];
    }

    @Override
    public String getSerialNumber() {
        return null;
    }

    @Override
    public int getBatteryLevel() {
        return 0;
    }
}
