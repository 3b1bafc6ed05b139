/*
 * Holds a copy of a card response and splits it into data bytes and the two trailing status bytes.
 * The accessors return null or -1 when the buffer is too short.
 */
package com.peltezo.idthaibaselib;

/**
 * This class represents an R-APDU. It derives from <code>java.lang.Object</code>.
 * 
 */

public class ResponseAPDU
{
    private byte[] buffer = null;
    public ResponseAPDU(byte[] inbuffer){
        if (inbuffer != null) buffer = inbuffer.clone();
    }
    public byte[] getBytes() {
        return buffer;
    }
    public byte[] getData() {
        byte[] data = null;
        // A response of exactly two bytes is status only, and null is returned rather than an
        // empty array.
        if (buffer !=null && buffer.length > 2){
            data = new byte[buffer.length - 2];
            System.arraycopy(buffer, 0, data, 0, data.length);
        }
        return data;
    }
    public int getSW(){
        int sw = -1;
        if (buffer !=null && buffer.length >= 2) {
            int sw1 = buffer[buffer.length-2];
            int sw2 = buffer[buffer.length-1];
            // sw1 is sign-extended, so the mask is needed. For example, bytes 90 00 give -112 << 8
            // = -28672, which masks to 0x9000.
            sw = ((sw1 << 8) + (sw2 & 0xFF)) & 0xFFFF;
        }
        return sw;
    }
    public int getSW1(){
        int sw1 = -1;
        if (buffer !=null && buffer.length >= 2)  sw1 = buffer[buffer.length-2] & 0xFF;
        return sw1;
    }
    public int getSW2(){
        int sw2 = -1;
        if (buffer !=null && buffer.length >= 2)  sw2 = buffer[buffer.length-1] & 0xFF;
        return sw2;
    }
    @Override
    public String toString() {
        String hex = null;
        if (buffer!=null) {
            hex = Utils.bytesToHexString(buffer, buffer.length);
        }
        return hex;
    }
}
