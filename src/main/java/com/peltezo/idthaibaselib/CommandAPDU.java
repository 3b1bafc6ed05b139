/*
 * Holds a short-form ISO 7816 command APDU in one byte array: the constructors lay out CLA, INS,
 * P1, P2, then optional Lc with data or a single Le, masking each int to its low byte, and the
 * getters read the fields back from those fixed offsets.
 */
package com.peltezo.idthaibaselib;

public class CommandAPDU {
    private byte[] buffer = null;

    public CommandAPDU(int cla, int ins, int p1, int p2) {
        buffer = new byte[4];
        buffer[0] = (byte) (cla & 0xFF);
        buffer[1] = (byte) (ins & 0xFF);
        buffer[2] = (byte) (p1 & 0xFF);
        buffer[3] = (byte) (p2 & 0xFF);
    }

    /**
     * Masking maps le 256 to 0x00, the short-form encoding for 256 expected bytes.
     */
    public CommandAPDU(int cla, int ins, int p1, int p2, int le) {
        buffer = new byte[5];
        buffer[0] = (byte) (cla & 0xFF);
        buffer[1] = (byte) (ins & 0xFF);
        buffer[2] = (byte) (p1 & 0xFF);
        buffer[3] = (byte) (p2 & 0xFF);
        buffer[4] = (byte) (le & 0xFF);
    }

    /**
     * Lc is the low byte of data.length; e.g. 2 data bytes give a 7-byte buffer with Lc 0x02.
     * Empty data yields a 5-byte buffer that the getters read as a header with Le 0.
     */
    public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data) {
        buffer = new byte[data.length + 5];
        buffer[0] = (byte) (cla & 0xFF);
        buffer[1] = (byte) (ins & 0xFF);
        buffer[2] = (byte) (p1 & 0xFF);
        buffer[3] = (byte) (p2 & 0xFF);
        buffer[4] = (byte) (data.length & 0xFF);
        System.arraycopy(data, 0, buffer, 5, data.length);
    }

    public CommandAPDU(byte[] apdu) {
        buffer = apdu.clone();
    }

    /**
     * Returns the internal array itself, so writes through it change this command.
     */
    public byte[] getBytes() {
        return buffer;
    }

    public byte[] getData() {
        if (buffer.length > 5) {
            byte[] data = new byte[buffer.length - 5];
            System.arraycopy(buffer, 5, data, 0, data.length);
            return data;
        }
        return null;
    }

    public int getCLA() {
        return buffer[0] & 0xFF;
    }

    public int getINS() {
        return buffer[1] & 0xFF;
    }

    public int getP1() {
        return buffer[2] & 0xFF;
    }

    public int getP2() {
        return buffer[3] & 0xFF;
    }

    /**
     * Nc is the data length, 0 without data; Ne is the last byte of a header-only or
     * header-data-Le command, 0 otherwise.
     */
    public int getNc() {
        return (buffer.length > 5) ? buffer[4] & 0xFF : 0;
    }

    public int getNe() {
        // E.g. 00 C0 00 00 10 has length 5, so Ne is 16; 00 A4 04 00 02 3F 00 has length 7, not
        // above 5 + 2, so Ne is 0.
        return (buffer.length == 5 || buffer.length > 5 + (buffer[4] & 0xFF)) ? buffer[buffer.length - 1] & 0xFF : 0;
    }

    @Override
    public String toString() {
        if (buffer != null) {
            return Utils.bytesToHexString(buffer, buffer.length);
        }
        return null;
    }
}
