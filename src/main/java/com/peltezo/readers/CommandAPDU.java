/*
 * Builds and reads ISO 7816 command APDUs. The constructors give header-only, header plus Le, or
 * header plus Lc plus data forms, and each int keeps only its low byte.
 */
package com.peltezo.readers;

import com.peltezo.idthaibaselib.Utils;

public class CommandAPDU {
	private byte [] buffer=null;
	
	public CommandAPDU(int cls, int ins, int p1, int p2) {
		buffer = new byte[4];
		buffer[0] = (byte) (cls & 0xff);
		buffer[1] = (byte) (ins & 0xff);
		buffer[2] = (byte) (p1 & 0xff);
		buffer[3] = (byte) (p2 & 0xff);
	}
	public CommandAPDU(int cls, int ins, int p1, int p2, int le) {
		buffer = new byte[5];
		buffer[0] = (byte) (cls & 0xff);
		buffer[1] = (byte) (ins & 0xff);
		buffer[2] = (byte) (p1 & 0xff);
		buffer[3] = (byte) (p2 & 0xff);
		buffer[4] = (byte) (le & 0xff);
	}
	public CommandAPDU(int cls, int ins, int p1, int p2, byte [] data) {
		buffer = new byte[5+data.length];
		buffer[0] = (byte) (cls & 0xff);
		buffer[1] = (byte) (ins & 0xff);
		buffer[2] = (byte) (p1 & 0xff);
		buffer[3] = (byte) (p2 & 0xff);
		// Lc keeps only the low byte of data.length, so 256 data bytes are written as Lc 0x00.
		buffer[4] = (byte) (data.length & 0xff);
		System.arraycopy(data, 0, buffer, 5, data.length);
	}
	public CommandAPDU(byte[] apdu) {
		// The clone keeps later changes to the caller's array out of this command.
		buffer = apdu.clone();
	}
	
	public byte [] getBytes() {
		// Returns the internal array itself, not a copy.
		return buffer;
	}
	
	public byte [] getData() {
		// Everything after byte 5 counts, including a trailing Le byte; 4- or 5-byte commands give
		// null.
		if (buffer.length>5) {
			byte [] ret = new byte[buffer.length-5];
			System.arraycopy(buffer, 5, ret, 0, ret.length);
			return ret;
		}
		return null;
	}

	public int getCLA() {
		return buffer[0] & 0xff;
	}
	public int getINS() {
		return buffer[1] & 0xff;
	}
	public int getP1() {
		return buffer[2] & 0xff;
	}
	public int getP2() {
		return buffer[3] & 0xff;
	}
	/**
	 * Nc is the data length, 0 without data; Ne is the last byte of a header-only or
	 * header-data-Le command, 0 otherwise.
	 */
	public int getNc() {
		return (buffer.length > 5) ? buffer[4] & 0xff : 0;
	}
	public int getNe() {
		// Example: 00 B0 00 00 10 has length 5, so Ne = 16. A 9-byte command with Lc 3 is longer
		// than 5 + 3, so its last byte is Ne.
		return (buffer.length == 5 || buffer.length > 5 + (buffer[4] & 0xff)) ? buffer[buffer.length - 1] & 0xff : 0;
	}


	public String toString() {
		return (buffer!=null)?Utils.bytesToHexString(buffer,buffer.length):null;
	}
	
}
