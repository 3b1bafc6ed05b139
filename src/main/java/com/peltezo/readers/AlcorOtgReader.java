/*
 * Adapts a CCID USB reader driver to the card terminal interface. open must come first; before it,
 * every call returns false or null or does nothing. Presence checks, power on and power off use
 * SCardControl, and APDUs use SCardTransmit. The driver's result code is kept in lastErr. recvData
 * and recvLen are scratch buffers shared by these calls, and recvLen is an in/out length reset
 * before each call.
 */
package com.peltezo.readers;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.peltezo.acs_idcard.CcidReaderDriver;

public class AlcorOtgReader implements com.peltezo.idthaibaselib.ICardTerminal {

	private CcidReaderDriver alcorReader;
	private byte [] recvData = new byte[100];
	private int [] recvLen = new int[1];
	private int lastErr= 0;
	private byte [] atr=null;
	
	@Override
	public boolean open(Object... args) {
		
		// args[0] must be the UsbDevice and args[1] the UsbManager; other types throw
		// ClassCastException. A failed connect is caught and returns false.
		UsbDevice device=(UsbDevice) args[0];
		UsbManager mUsbManager =(UsbManager) args[1];
		boolean ret=false;
		
		alcorReader = new CcidReaderDriver(mUsbManager);
		try {
			alcorReader.SCardConnect(device);
			ret = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}

	@Override
	public void close() {
		if (alcorReader!=null)
			alcorReader.SCardDisconnect();
	}
	
	public byte[] getATR()
	{
		// Null until connect succeeds.
		return atr;
	}
	
	
	@Override
	public boolean isCardPresent() {
		boolean ret = false;
		
		if (alcorReader!=null) {
			recvLen[0] = 100;
			lastErr = alcorReader.SCardControl(0x06, null, 0, recvData, recvLen);
			if (lastErr == 0) {
			    // Only the low two bits of byte 7 are checked, and values 0 and 1 count as a card
			    // present.
			    byte iccStatus = (byte) (recvData[7] & 0x03);
			    if ((iccStatus == 0) || (iccStatus == 1))
			        ret = true;
			}
		}
		return ret;
	}

	@Override
	public boolean connect(String protocols) {
		boolean ret= false;
		
		if (alcorReader!=null) {
			recvLen[0] = 100;
			lastErr = alcorReader.SCardControl(CcidReaderDriver.ALCOR_CMD_POWER_ON, null, 0, recvData, recvLen);
			if (lastErr == 0) { 				
				// The ATR is sized by the length the driver wrote back into recvLen.
				atr = new byte[recvLen[0]];
		        System.arraycopy(recvData, 0, atr, 0, recvLen[0]);
		        ret = true;
			}
		}
		return ret;
	}

	@Override
	public void disconnect() {
		if (alcorReader!=null) {
		    recvLen[0] = 100;
		    alcorReader.SCardControl(CcidReaderDriver.ALCOR_CMD_POWER_OFF, null, 0, recvData, recvLen);
		 }
	}
	
	@Override
	public byte[] transmit(byte[] apdu) {
		// Takes responses of up to 300 bytes and returns exactly recvLen bytes, or null on a
		// driver error.
		byte [] buf = new byte[300];
		recvLen[0] = 300;
		if (alcorReader!=null) {
			lastErr = alcorReader.SCardTransmit(apdu, apdu.length, buf, recvLen);
			if (lastErr==0) {
				byte [] ret = new byte[recvLen[0]];
				System.arraycopy(buf, 0, ret, 0, recvLen[0]);
				return ret;
			}
		}
		return null;
	}

	
	public int getBuffer(byte [] buf) {
		// Copies all 100 bytes of the last control response whatever its length, so buf needs at
		// least 100 bytes.
		System.arraycopy(recvData, 0, buf, 0, 100);
		return recvLen[0];
	}
	@Override
	public int getBatteryLevel() {
		// -1 means no battery level is available.
		return -1;
	}
	
	public String getName(){
		return "";
	}
	public String getSerialNumber() {
		return null;
	}
}
