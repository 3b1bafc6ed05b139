/*
 * Wraps a card response whose last two bytes are the status word. With null input, every getter
 * returns null or -1.
 */
package com.peltezo.readers;

import com.peltezo.idthaibaselib.Utils;

public class ResponseAPDU {
	private byte [] buffer=null;

	public ResponseAPDU(byte[] resApdu) {
		if (resApdu!=null)
			buffer = resApdu.clone();
	}
	
	public byte [] getBytes() {
		return buffer;
	}
	
	public byte [] getData() {
		// A response of exactly two bytes holds only the status, so this returns null rather than
		// an empty array.
		if ((buffer!=null)&&(buffer.length>2)) {
			byte [] ret = new byte[buffer.length-2];
			System.arraycopy(buffer, 0, ret, 0, ret.length);
			return ret;
		}
		return null;
	}
	
	public int getSW() {
		if ((buffer!=null)&&(buffer.length>=2)) {
			int tmp1 = (buffer[buffer.length-2]<<8);
			int tmp2 = (buffer[buffer.length-1]&0xFF);
			// The high byte is sign-extended, so the mask restores it: 90 00 gives 0xFFFF9000,
			// which masks to 0x9000.
			int ret = (0xFFFF&(tmp1+tmp2));
			return ret;
		}
		return -1;
	}
	public int getSW1() {
		return (buffer!=null)&&(buffer.length>=2)?buffer[buffer.length-2] & 0xFF:-1;
	}
	public int getSW2() {

		return (buffer!=null)&&(buffer.length>=2)?buffer[buffer.length-1] & 0xFF:-1;
	}

	public String toString() {
		return (buffer!=null)?Utils.bytesToHexString(buffer,buffer.length):null;
	}
	
}
