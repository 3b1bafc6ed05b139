/*
 * Issues card commands over BaseCard: applet select, two read forms, GET RESPONSE, and GET DATA
 * for the CPLC record, from which getChipID cuts eight bytes. Each command stores its reply in the
 * shared rapdu field, and follow-up steps take data from it, so it must be read before the next
 * transmit replaces it.
 */
package com.peltezo.idthaibaselib;

import android.util.Log;

public class GlobalPlatformCard extends BaseCard {
    private ResponseAPDU rapdu = null;

    public GlobalPlatformCard(ICardTerminal terminal) {
        super(terminal);
    }

    /**
     * Takes bytes 13 to 20 of the CPLC data as hex; CPLC data shorter than 21 bytes makes
     * arraycopy throw. Returns an empty string when no data came back.
     */
    public String getChipID() {
        byte[] cplcData = getCplcData();
        if (cplcData != null) {
            byte[] cplcID = new byte[8];
            System.arraycopy(cplcData, 13, cplcID, 0, 8);
            return Utils.bytesToHexString(cplcID, 8);
        }
        return "";
    }

    /**
     * SW1 0x61 signals more reply bytes, so GET RESPONSE with SW2 as Le fetches them and its
     * status word is returned instead.
     */
    public int selectApplet(byte[] bytes) {
        rapdu = transmit(new CommandAPDU(0x00, 0xA4, 0x04, 0x00, bytes));
        if (rapdu != null) {
            if (rapdu.getSW1() == 0x61) {
                return getResponse(rapdu.getSW2());
            } else {
                return rapdu.getSW();
            }
        }
        return 0;
    }

    /**
     * Block number and the low byte of length go as two data bytes, and addr splits into P1 and
     * P2, e.g. 0x0104 gives P1 0x01 and P2 0x04. On 61xx the data comes from the GET RESPONSE
     * reply.
     */
    public byte[] readBlock(int block, int addr, int length) {
        byte[] bytes = new byte[2];
        bytes[0] = (byte) block;
        bytes[1] = (byte) (length & 0x00FF);
        rapdu = transmit(new CommandAPDU(0x80, 0xB0, addr >> 8, addr & 0xFF, bytes));
        int sw = rapdu != null ? rapdu.getSW() : 0;
        if ((sw & 0xFF00) == 0x6100) {
            sw = getResponse(length);
            if ((sw & 0xFFFF) == 0x9000)
                return rapdu.getData();
        } else if ((sw & 0xFFFF) == 0x9000) {
            return rapdu.getData();
        }
        if (rapdu != null) {
            Log.e(GlobalPlatformCard.class.getName(), String.format("Read block %d offset %04X failed (SW=%04X)", block, addr, rapdu.getSW()));
        }
        return null;
    }

    public byte[] readBinary(int addr, int length) {
        rapdu = transmit(new CommandAPDU(0x80, 0xB0, addr >> 8, addr & 0xFF, length));
        if (rapdu != null && (rapdu.getSW() & 0xFFFF) == 0x9000) {
            return rapdu.getData();
        }
        return null;
    }

    public int getResponse(int le) {
        rapdu = transmit(new CommandAPDU(0, 0xC0, 0, 0, le & 0xFF));
        if (rapdu != null) {
            return rapdu.getSW();
        }
        return 0;
    }

    private int getData(int tag, int le) {
        rapdu = transmit(new CommandAPDU(0x80, 0xCA, tag >> 8, tag & 0xFF, le & 0xFF));
        if (rapdu != null) {
            return rapdu.getSW();
        }
        return 0;
    }

    /**
     * GET DATA first asks with Le 0; a 6Cxx status carries the right length in its low byte, so
     * the command is resent with it.
     */
    private byte[] getCplcData() {
        int sw = getData(0x9F7F, 0);
        if ((sw & 0xFF00) == 0x6C00) {
            sw = getData(0x9F7F, sw & 0xFF);
        }
        if ((sw & 0xFF00) == 0x9000) {
            return rapdu.getData();
        }
        return null;
    }
}
