/*
 * Drives a USB smart-card reader through raw CCID messages. SCardConnect has to succeed first: it
 * picks the device's smart-card-class interface and its bulk in and out endpoints, then claims the
 * interface; SCardDisconnect releases it. SCardTransmit and SCardControl build a 10-byte header
 * plus payload, TransmitData writes it and reads one reply, and the reply's type byte (and in most
 * commands byte 7) is checked before data is copied out. Results are int codes:
 * ALCOR_STATUS_SUCCESS, ALCOR_TRANSMIT_FAIL, ALCOR_CARD_ABSENT, ALCOR_CONTROL_NO_SUPPORT, or a
 * device code built from reply bytes 7 and 8. The sequence counter and log level are static, so
 * all instances share them.
 */
package com.peltezo.acs_idcard;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.IOException;

/**
 * Talks CCID over USB bulk endpoints to specific reader models; each command gets a 10-byte
 * header and is tried up to 3 times.
 */
public class CcidReaderDriver {


	// log message level
	private static byte debugLevel = 0x03;

	// trace log message flag
	private static final int INFO_MESSAGE_ENABLE = 0x01;
	/**
	 * With debugLevel at 0x03, only the info (0x01) and error (0x02) bits are set, so data and
	 * detail messages are suppressed.
	 */
	private static final int ERROR_MESSAGE_ENABLE = 0x02;
	private static final int DATA_MESSAGE_ENABLE = 0x04;
	private static final int DETAIL_MESSAGE_ENABLE = 0x08;

	// BULK TIME OUT : 10S
	private static final int TIME_OUT = 10000;

	// Send command sequence
	private static byte bSendDataSequenceNum = 0;


	// CCID Interface Class
	private static final int INTERFACE_CLASS = 0x0B;
	private static final int INTERFACE_SUBCLASS = 0x00;

	// AlcorReader device instance
	private UsbManager mManager = null;
	/**
	 * SCardConnect fills these and SCardDisconnect clears mDevice, mDeviceConnection and
	 * mInterface. TransmitData uses the connection and both endpoints without a null check, so a
	 * command sent while unconnected throws, and the sending method's catch returns
	 * ALCOR_TRANSMIT_FAIL.
	 */
	private UsbDevice mDevice = null;
	private UsbDeviceConnection mDeviceConnection = null;
	private UsbInterface mInterface = null;
	private UsbEndpoint mEndpointOut = null;
	private UsbEndpoint mEndpointIn = null;
	

	private static final String LOG_TAG = "AlcorReader";

	// Alcor IFD returns codes used
	public static final int ALCOR_STATUS_SUCCESS = 0;
	/**
	 * A device error code is byte7 * 256 + byte8 with byte 7's high nibble nonzero, so it is at
	 * least 0x1000 and never equals these values.
	 */
	public static final int ALCOR_TRANSMIT_FAIL = 0X457;
	public static final int ALCOR_CONTROL_NO_SUPPORT = 0X458;
	public static final int ALCOR_CARD_ABSENT = 0X459;

	// Alcor IFD_CONTROL commands used
	public static final int ALCOR_CMD_POWER_ON = 1;
	public static final int ALCOR_CMD_POWER_OFF = 2;
	public static final int ALCOR_CMD_ESCAPE = 3;
	public static final int ALCOR_CMD_GET_PARAMETERS = 4;
	public static final int ALCOR_CMD_SET_PARAMETERS = 5;


	/**
	 * Only stores the manager; no USB access happens until SCardConnect. A null manager throws at
	 * once.
	 */
	public CcidReaderDriver(UsbManager manager) {
		if (manager == null) {
			throw new IllegalArgumentException("AlcorReader initial parameters invalid");
		}
	
		mManager = manager;
		mDevice = null;
		mDeviceConnection = null;
		mInterface = null;
		mEndpointOut = null;
		mEndpointIn = null;
	}


	/*
	 ********************************
	 ********************************
	 **
	 ** IFD level API
	 **
	 ********************************
	 ********************************
	 */

	public boolean SCardConnect(UsbDevice device) {
		// Returns true or throws IllegalArgumentException; no path returns false. It throws on a
		// null device, on no matching CCID-class interface (which includes any unlisted device),
		// on a missing bulk endpoint, on openDevice returning null, or on a refused claim.
		boolean returnValue = false;

		if (device == null) {
			throw new IllegalArgumentException("open device parameters invalid");
		}

		// An earlier connection is released and closed first, so a second call replaces it rather
		// than keeping two open.
		if (mDeviceConnection != null) {
			if (mInterface != null) {
				mDeviceConnection.releaseInterface(mInterface);
				mInterface = null;
			}

			mDeviceConnection.close();

			mDevice = null;
			mDeviceConnection = null;
		}

			// Only these vendor/product pairs, the CCID readers MainActivity picks among them, are
			// searched for a CCID interface; any other device leaves mInterface null and throws below.
			if ((device.getVendorId() == 0x04E6 && device.getProductId() == 0x5810) || 
				(device.getVendorId() == 0x058F && device.getProductId() == 0x9540) ||
				(device.getVendorId() == 0x072F && device.getProductId() == 0x90CC) ) {
				logInfoMsg(debugLevel, LOG_TAG, "Got Alcor devices : " + device);
				mDevice = device;

				// try to find proper mInterface(support CCID Class interface)
				int mInterfacecount = mDevice.getInterfaceCount();
				// If several interfaces match, the last one wins.
				for (int i = 0; i < mInterfacecount; i++) {
					UsbInterface usbInterface = mDevice.getInterface(i);
					if ((usbInterface.getInterfaceClass() == INTERFACE_CLASS) && (usbInterface.getInterfaceSubclass() == INTERFACE_SUBCLASS)) {
						mInterface = usbInterface;
						logDetailMsg(debugLevel, LOG_TAG, "Got UsbInterface : " + mInterface.toString());
					}
				}

			}

		if (mInterface == null) {
			throw new IllegalArgumentException("UsbInterface is null");
		}
		
		// try to find proper endpoints for mInterface for devices
			for (int i = 0; i < mInterface.getEndpointCount(); i++) {
				UsbEndpoint mEndpoint = mInterface.getEndpoint(i);
				// Only bulk endpoints are taken, and the last one seen in each direction wins.
				if (mEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (mEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
						mEndpointOut = mEndpoint;
						logDetailMsg(debugLevel, LOG_TAG, "Got EndpointOut : " + mEndpointOut.toString());
					} else {
						mEndpointIn = mEndpoint;
						logDetailMsg(debugLevel, LOG_TAG, "Got EndpointIn : " + mEndpointIn.toString());
					}
				}
			}
		

		if ((mEndpointOut == null) || (mEndpointIn == null)) {
			logErrorMsg(debugLevel, LOG_TAG, "not all endpoints found");
			throw new IllegalArgumentException("not all endpoints found");
		}

		if ((mManager != null) && (mDevice != null) && (mInterface != null)) {
			UsbDeviceConnection connection = mManager.openDevice(mDevice);
			if (connection == null) {
				throw new IllegalArgumentException("UsbDeviceConnection is null");
			}

			logDetailMsg(debugLevel, LOG_TAG, "Got UsbDeviceConnection : " + connection.toString());

			// Passing true forces the claim even if a kernel driver holds the interface. If the
			// claim fails, the new connection is closed before throwing.
			if (connection.claimInterface(mInterface, true)) {
				mDeviceConnection = connection;
				returnValue = true;
			} else {
				connection.close();
				logErrorMsg(debugLevel, LOG_TAG, "Claim Interface Fail");
				throw new IllegalArgumentException("Claim Interface Fail");
			}
		}

		if (!returnValue) {
			throw new IllegalArgumentException("Create UsbDeviceConnection parameters invalid");
		}

		return returnValue;
	}

	/**
	 * Returns false only when releaseInterface fails; the connection is closed and the fields are
	 * cleared either way. Without an open connection it does nothing and returns true.
	 */
	public boolean SCardDisconnect() {
		boolean returnValue = true;

		if (mDeviceConnection != null) {
			if (mInterface != null) {
				if (!mDeviceConnection.releaseInterface(mInterface)) {
					returnValue = false;
					logErrorMsg(debugLevel, LOG_TAG, "SCardDisconnect releaseInterface Fail!");
				} else {
					logDetailMsg(debugLevel, LOG_TAG, "SCardDisconnect releaseInterface Successfully!");
				}
				mInterface = null;
			}

			mDeviceConnection.close();

			mDevice = null;
			mDeviceConnection = null;
		}

		return returnValue;
	}

	/**
	 * lpInBuffer and nInBufferSize matter only to escape and set-parameters; the other commands
	 * ignore them. The result is the chosen Cmd method's code, or ALCOR_CONTROL_NO_SUPPORT after
	 * logging an unknown code.
	 */
	public int SCardControl(int dwIoControlCode, byte[] lpInBuffer, int nInBufferSize, byte[] lpOutBuffer, int[] lpBytesReturned) {
		int returnValue = ALCOR_STATUS_SUCCESS;

		switch (dwIoControlCode) {
		case ALCOR_CMD_POWER_ON:
			returnValue = CmdPowerOn(lpOutBuffer, lpBytesReturned);
			break;

		case ALCOR_CMD_POWER_OFF:
			returnValue = CmdPowerOff();
			break;

		case ALCOR_CMD_ESCAPE:
			returnValue = CmdEscape(lpInBuffer, nInBufferSize, lpOutBuffer, lpBytesReturned);
			break;

		case ALCOR_CMD_GET_PARAMETERS:
			returnValue = CmdGetParameters(lpOutBuffer, lpBytesReturned);
			break;

		case ALCOR_CMD_SET_PARAMETERS:
			returnValue = CmdSetParameters(lpInBuffer, nInBufferSize, lpOutBuffer, lpBytesReturned);
			break;
			
		// Code 6 has no named constant; it requests slot status through CmdGetStatus.
		case 6:
			returnValue = CmdGetStatus(lpOutBuffer, lpBytesReturned);
			break;

		default:
			logErrorMsg(debugLevel, LOG_TAG, "No support control : " + dwIoControlCode);
			returnValue = ALCOR_CONTROL_NO_SUPPORT;
		}

		return returnValue;
	}

	/**
	 * Wraps the APDU in lpInBuffer as a CCID XfrBlock (type 0x6F) and expects a DataBlock reply
	 * (type 0x80). On success the payload after the 10-byte header lands in lpOutBuffer and its
	 * length in lpBytesReturned[0]. It returns ALCOR_STATUS_SUCCESS, ALCOR_TRANSMIT_FAIL, or the
	 * last device error code.
	 */
	public int SCardTransmit(byte[] lpInBuffer, int nInBufferSize, byte[] lpOutBuffer, int[] lpBytesReturned) {
		int i = 0;
		int returnValue = ALCOR_TRANSMIT_FAIL;
		int nSendLength = 0;

		// 400 bytes hold the header plus at most 390 command bytes. A longer nInBufferSize
		// overruns it on the first attempt, and the catch then returns ALCOR_TRANSMIT_FAIL.
		byte[] SendCommand = new byte[400];
		byte[] ReceiveCommand = new byte[300];
		int[] dwLength = new int[1];

		byte bERROR;
		byte bStatus;

		int nNum;
		// Three attempts. A reply of the wrong type or with a failure status uses up one attempt,
		// while a USB transfer failure ends the loop at once.
		nNum = 3;

		try {
			while (nNum > 0) {
				// begin to construction
				nSendLength = 0;

				// CCID bulk message header
				SendCommand[nSendLength++] = 0x6f;
				// The length goes little-endian into header bytes 1-2, and bytes 3-4 stay zero;
				// 300 bytes give 0x2C, 0x01 (300 % 256 = 44, 300 / 256 = 1).
				SendCommand[nSendLength++] = (byte) ((nInBufferSize) % 256);
				SendCommand[nSendLength++] = (byte) ((nInBufferSize) / 256);
				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = (byte) 0x00;

				SendCommand[nSendLength++] = (byte) 0x00; // slot number
				// bSendDataSequenceNum is static, so every instance and command shares it. It
				// advances on each attempt, retries included, and as a byte it wraps from 127 to
				// -128, which is sent as 0x80.
				SendCommand[nSendLength++] = bSendDataSequenceNum++;
				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = (byte) 0x00;

				// Command data
				for (i = 0; i < nInBufferSize; i++) {
					SendCommand[nSendLength++] = lpInBuffer[i];
				}

				// This is the capacity of ReceiveCommand. TransmitData overwrites it with the
				// number of bytes actually read, so it must be reset on every attempt.
				dwLength[0] = 300;

				// transmit data to device
				if (TransmitData(SendCommand, nSendLength, ReceiveCommand, dwLength)) {

					// Any other message type in byte 0 uses up an attempt, and the command is
					// resent with a new sequence number.
					if ((ReceiveCommand[0] & 0xff) != 0x80) {
						nNum--;
						continue;
					} else {
						bERROR = ReceiveCommand[7];
						bStatus = ReceiveCommand[8];

						// A nonzero high nibble in byte 7 marks failure, and the code is byte7 *
						// 256 + byte8: 0x40 and 0xFE give 0x40FE (16638). If all three attempts
						// fail this way, the last such code is returned.
						if ((bERROR & 0xF0) != 0x00) {
							returnValue = ((bERROR & 0xFF) * 256) + (bStatus & 0xFF);
							nNum--;
							continue;
						} else {
							// Response data
							for (i = 0; i < dwLength[0] - 10; i++) {
								lpOutBuffer[i] = ReceiveCommand[10 + i];
							}

							lpBytesReturned[0] = dwLength[0] - 10;

							returnValue = ALCOR_STATUS_SUCCESS;
							break;

						}
					}
				} else {
					// A failed bulk write or read is not retried.
					returnValue = ALCOR_TRANSMIT_FAIL;
					break;
				}
			}
		} catch (Exception e) {
			logErrorMsg(debugLevel, LOG_TAG, "SCardTransmit Exception : " + e.getMessage());
		}

		return returnValue;
	}

	/*
	 ********************************
	 ********************************
	 **
	 ** IFD level internal functions
	 **
	 ********************************
	 ********************************
	 */

	private boolean TransmitData(byte[] commandBuffer, int dwSendLength, byte[] responseBuffer, int[] lpBytesReturned) throws IOException {
		// lpBytesReturned[0] is in/out: on entry it is the most bytes to read, and on return it is
		// the bytes actually read. Returns false when either bulk transfer reports a negative
		// result, and each transfer waits at most TIME_OUT (10 s).
		boolean returnValue = false;

		// This dereferences mDeviceConnection first, so without a prior SCardConnect it throws
		// NullPointerException to the caller's catch.
		logDetailMsg(debugLevel, LOG_TAG, "Device File: " + mDeviceConnection.getFileDescriptor());

		int nSendLength = mDeviceConnection.bulkTransfer(mEndpointOut, commandBuffer, dwSendLength, TIME_OUT);
		if (nSendLength < 0) {
			logErrorMsg(debugLevel, LOG_TAG, "bulk write error(" + nSendLength + ") : " + mEndpointOut.toString());
			return returnValue;
		} else {
			// logBuffer runs before logDataMsg checks its flag, so the hex string is built even
			// while data logging is off.
			logDataMsg(debugLevel, LOG_TAG, "write data : " + logBuffer(commandBuffer, dwSendLength));
		}

		int nReceiveLength = mDeviceConnection.bulkTransfer(mEndpointIn, responseBuffer, lpBytesReturned[0], TIME_OUT);
		if (nReceiveLength < 0) {
			logErrorMsg(debugLevel, LOG_TAG, "bulk read error(" + nReceiveLength + ") : " + mEndpointIn.toString());
			return returnValue;
		} else {
			lpBytesReturned[0] = nReceiveLength;
			logDataMsg(debugLevel, LOG_TAG, "Read data : " + logBuffer(responseBuffer, lpBytesReturned[0]));
			returnValue = true;
		}

		return returnValue;

	}

	/*
	 ********************************
	 ********************************
	 **
	 ** CCID level APIs
	 **
	 ********************************
	 ********************************
	 */
	private int CmdEscape(byte[] lpInBuffer, int BufferSize, byte[] lpOutBuffer, int[] lpBytesReturned) {
		// Sends lpInBuffer as an Escape message (type 0x6B) and expects an Escape reply (type
		// 0x83). Retries, error codes and payload copying work as in SCardTransmit.
		byte[] SendCommand = new byte[400];
		byte[] ReceiveCommand = new byte[300];
		int returnValue = ALCOR_TRANSMIT_FAIL;
		int nSendLength = 0;
		int i = 0;
		int[] dwLength = new int[1];
		byte bERROR;
		byte bStatus;

		int nNum;
		nNum = 3;
		try {
			while (nNum > 0) {
				nSendLength = 0;

				SendCommand[nSendLength++] = (byte) 0x6b;
				SendCommand[nSendLength++] = (byte) ((BufferSize) % 256);
				SendCommand[nSendLength++] = (byte) ((BufferSize) / 256);
				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = (byte) 0x00;

				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = bSendDataSequenceNum++;
				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = (byte) 0x00;

				for (i = 0; i < BufferSize; i++) {
					SendCommand[nSendLength++] = lpInBuffer[i];
				}

				dwLength[0] = 300;

				if (TransmitData(SendCommand, nSendLength, ReceiveCommand, dwLength)) {

					if ((ReceiveCommand[0] & 0xFF) != 0x83) {
						nNum--;
						continue;
					} else {
						bERROR = ReceiveCommand[7];
						bStatus = ReceiveCommand[8];

						if ((bERROR & 0xF0) != 0x00) {
							returnValue = ((bERROR & 0xFF) * 256) + (bStatus & 0xFF);
							nNum--;
							continue;

						} else {
							for (i = 0; i < dwLength[0] - 10; i++) {
								lpOutBuffer[i] = ReceiveCommand[10 + i];
							}
							lpBytesReturned[0] = dwLength[0] - 10;

							returnValue = ALCOR_STATUS_SUCCESS;

							break;
						}
					}
				}

				else {
					returnValue = ALCOR_TRANSMIT_FAIL;
					break;
				}

			}
		} catch (Exception e) {
			logErrorMsg(debugLevel, LOG_TAG, "CmdEscape Exception : " + e.getMessage());
		}

		return returnValue;
	}

	private int CmdPowerOn(byte[] lpOutBuffer, int[] lpBytesReturned) {
		// Sends IccPowerOn (type 0x62) with no payload, so the length field is zero. It expects a
		// DataBlock (0x80) whose payload after the header is the ATR, copied to lpOutBuffer. The
		// 100-byte reply buffer limits the ATR to 90 bytes.
		byte[] SendCommand = new byte[10];
		byte[] ReceiveCommand = new byte[100];
		int returnValue = ALCOR_TRANSMIT_FAIL;
		int nSendLength = 0;
		int i = 0;
		int[] dwLength = new int[1];
		byte bERROR;
		byte bStatus;

		int nNum;
		nNum = 3;
		try {
			while (nNum > 0) {
				nSendLength = 0;

				SendCommand[nSendLength++] = (byte) 0x62;
				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = (byte) 0x00;

				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = bSendDataSequenceNum++;
				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = (byte) 0x00;

				dwLength[0] = 100;

				if (TransmitData(SendCommand, nSendLength, ReceiveCommand, dwLength)) {
					if ((ReceiveCommand[0] & 0xFF) != 0x80) {
						nNum--;
						continue;
					} else {
						bERROR = ReceiveCommand[7];
						bStatus = ReceiveCommand[8];

						// Bit 0x02 of byte 7 reports no card. It is tested before the failure
						// nibble and ends the loop without a retry.
						if ((bERROR & 0x02) != 0x00) {
							returnValue = ALCOR_CARD_ABSENT;
							break;
						}

						if ((bERROR & 0xF0) != 0x00) {
							returnValue = ((bERROR & 0xFF) * 256) + (bStatus & 0xFF);
							nNum--;
							continue;
						} else {
							for (i = 0; i < dwLength[0] - 10; i++) {
								lpOutBuffer[i] = ReceiveCommand[10 + i];
							}
							lpBytesReturned[0] = dwLength[0] - 10;

							returnValue = ALCOR_STATUS_SUCCESS;

							break;

						}
					}
				}

				else {
					returnValue = ALCOR_TRANSMIT_FAIL;
					break;
				}

			}
		} catch (Exception e) {
			logErrorMsg(debugLevel, LOG_TAG, "CmdPowerOn Exception : " + e.getMessage());
		}

		return returnValue;
	}

	private int CmdPowerOff() {
		// Sends IccPowerOff (type 0x63) and expects SlotStatus (0x81). Only success or an error
		// code comes back, with no data.
		byte[] SendCommand = new byte[10];
		byte[] ReceiveCommand = new byte[30];
		int returnValue = ALCOR_TRANSMIT_FAIL;
		int nSendLength = 0;
		int[] dwLength = new int[1];
		byte bERROR;
		byte bStatus;

		int nNum;
		nNum = 3;
		try {
			while (nNum > 0) {
				nSendLength = 0;

				SendCommand[nSendLength++] = (byte) 0x63;
				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = (byte) 0x00;

				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = bSendDataSequenceNum++;
				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = (byte) 0x00;

				dwLength[0] = 30;

				if (TransmitData(SendCommand, nSendLength, ReceiveCommand, dwLength)) {
					if ((ReceiveCommand[0] & 0xFF) != 0x81) {
						nNum--;
						continue;
					} else {
						bERROR = ReceiveCommand[7];
						bStatus = ReceiveCommand[8];

						if ((bERROR & 0xF0) != 0x00) {
							returnValue = ((bERROR & 0xFF) * 256) + (bStatus & 0xFF);
							nNum--;
							continue;
						} else {
							returnValue = ALCOR_STATUS_SUCCESS;

							break;

						}
					}
				}

				else {
					returnValue = ALCOR_TRANSMIT_FAIL;
					break;
				}

			}
		} catch (Exception e) {
			logErrorMsg(debugLevel, LOG_TAG, "CmdPowerOff Exception : " + e.getMessage());
		}

		return returnValue;
	}
	
	private int CmdGetStatus(byte[] lpOutBuffer, int[] lpBytesReturned) {
		// Sends GetSlotStatus (type 0x65) and accepts any 0x81 reply without checking byte 7.
		// Unlike the other commands it copies the whole reply, header included, so the status
		// bytes stay at offsets 7 and 8 of lpOutBuffer.
		byte[] SendCommand = new byte[10];
		byte[] ReceiveCommand = new byte[100];
		int returnValue = ALCOR_TRANSMIT_FAIL;
		int nSendLength = 0;
		int i = 0;
		int[] dwLength = new int[1];

		int nNum;
		nNum = 3;
		try {
			while (nNum > 0) {
				nSendLength = 0;

				SendCommand[nSendLength++] = (byte) 0x65;
				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = (byte) 0x00;

				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = bSendDataSequenceNum++;
				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = (byte) 0x00;

				dwLength[0] = 100;

				if (TransmitData(SendCommand, nSendLength, ReceiveCommand, dwLength)) {
					if ((ReceiveCommand[0] & 0xFF) != 0x81) {
						nNum--;
						continue;
					} else {
					
							for (i = 0; i < dwLength[0]; i++) {
								lpOutBuffer[i] = ReceiveCommand[i];
							}
							lpBytesReturned[0] = dwLength[0];

							returnValue = ALCOR_STATUS_SUCCESS;

							break;

					}
				}

				else {
					returnValue = ALCOR_TRANSMIT_FAIL;
					break;
				}

			}
		} catch (Exception e) {
			logErrorMsg(debugLevel, LOG_TAG, "CmdPowerOn Exception : " + e.getMessage());
		}

		return returnValue;
	}

	private int CmdGetParameters(byte[] lpOutBuffer, int[] lpBytesReturned) {
		// Sends GetParameters (type 0x6C) and expects a Parameters reply (0x82), copying the data
		// after the header.
		byte[] SendCommand = new byte[10];
		byte[] ReceiveCommand = new byte[300];
		int returnValue = ALCOR_TRANSMIT_FAIL;
		int nSendLength = 0;
		int i = 0;
		int[] dwLength = new int[1];
		byte bERROR;
		byte bStatus;

		int nNum;
		nNum = 3;
		try {
			while (nNum > 0) {
				nSendLength = 0;

				SendCommand[nSendLength++] = (byte) 0x6c;
				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = (byte) 0x00;

				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = bSendDataSequenceNum++;
				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = (byte) 0x00;

				dwLength[0] = 300;

				if (TransmitData(SendCommand, nSendLength, ReceiveCommand, dwLength)) {
					if ((ReceiveCommand[0] & 0xFF) != 0x82) {
						nNum--;
						continue;
					} else {
						bERROR = ReceiveCommand[7];
						bStatus = ReceiveCommand[8];

						if ((bERROR & 0xF0) != 0x00) {
							returnValue = ((bERROR & 0xFF) * 256) + (bStatus & 0xFF);
							nNum--;
							continue;
						} else {
							for (i = 0; i < dwLength[0] - 10; i++) {
								lpOutBuffer[i] = ReceiveCommand[10 + i];
							}
							lpBytesReturned[0] = dwLength[0] - 10;

							returnValue = ALCOR_STATUS_SUCCESS;

							break;

						}
					}
				}

				else {
					returnValue = ALCOR_TRANSMIT_FAIL;
					break;
				}

			}
		} catch (Exception e) {
			logErrorMsg(debugLevel, LOG_TAG, "CmdGetParameters Exception : " + e.getMessage());
		}

		return returnValue;
	}

	private int CmdSetParameters(byte[] lpInBuffer, int BufferSize, byte[] lpOutBuffer, int[] lpBytesReturned) {
		// Sends lpInBuffer as SetParameters (type 0x61) and expects a Parameters reply (0x82). The
		// reply is read straight into lpOutBuffer, header included, and its raw length is left in
		// lpBytesReturned[0], so the caller's buffer receives up to 300 bytes.
		byte[] SendCommand = new byte[400];
		int returnValue = ALCOR_TRANSMIT_FAIL;
		int nSendLength = 0;
		int i = 0;
		byte bERROR;
		byte bStatus;

		int nNum;
		nNum = 3;
		try {
			while (nNum > 0) {
				nSendLength = 0;

				SendCommand[nSendLength++] = (byte) 0x61;
				SendCommand[nSendLength++] = (byte) ((BufferSize) % 256);
				SendCommand[nSendLength++] = (byte) ((BufferSize) / 256);
				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = (byte) 0x00;

				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = bSendDataSequenceNum++;
				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = (byte) 0x00;
				SendCommand[nSendLength++] = (byte) 0x00;

				for (i = 0; i < BufferSize; i++) {
					SendCommand[nSendLength++] = lpInBuffer[i];
				}

				// This must be reset on every attempt, because TransmitData replaces it with the
				// bytes read.
				lpBytesReturned[0] = 300;

				if (TransmitData(SendCommand, nSendLength, lpOutBuffer, lpBytesReturned)) {

					if ((lpOutBuffer[0] & 0xFF) != 0x82) {
						nNum--;
						continue;
					} else {
						bERROR = lpOutBuffer[7];
						bStatus = lpOutBuffer[8];

						if ((bERROR & 0xF0) != 0x00) {
							returnValue = ((lpOutBuffer[7] & 0xFF) * 256) + (lpOutBuffer[8] & 0xFF);
							nNum--;
							continue;

						} else {
							returnValue = ALCOR_STATUS_SUCCESS;

							break;
						}
					}
				}

				else {
					returnValue = ALCOR_TRANSMIT_FAIL;
					break;
				}

			}
		} catch (Exception e) {
			logErrorMsg(debugLevel, LOG_TAG, "CmdSetParameters Exception : " + e.getMessage());
		}

		return returnValue;
	}

	/*
	 ********************************
	 ********************************
	 **
	 ** Reader level APIs
	 **
	 ********************************
	 ********************************
	 */

	public String getReaderName(UsbDevice mDevice) {
		// The device argument is ignored, and every call returns the same fixed name.
		return "Alcor Micro Smart Card Reader";
	}

	/*
	 ********************************
	 ********************************
	 **
	 ** Log message APIs
	 **
	 ********************************
	 ********************************
	 */
	private void logInfoMsg(int flag, String LOG_TAG, String mInfoMessage) {

		// Each helper logs only when its bit is set in flag, and every caller passes debugLevel.
		if ((flag & INFO_MESSAGE_ENABLE) != 0) {
			Log.i(LOG_TAG, mInfoMessage);
		}
	}

	private void logErrorMsg(int flag, String LOG_TAG, String mErrorMessage) {

		if ((flag & ERROR_MESSAGE_ENABLE) != 0) {
			// Error messages are written at debug priority.
			Log.d(LOG_TAG, mErrorMessage);
		}
	}

	private void logDataMsg(int flag, String LOG_TAG, String mDataMessage) {

		if ((flag & DATA_MESSAGE_ENABLE) != 0) {
			Log.i(LOG_TAG, mDataMessage);
		}
	}

	private void logDetailMsg(int flag, String LOG_TAG, String mDetailMessage) {
		if ((flag & DETAIL_MESSAGE_ENABLE) != 0) {
			Log.i(LOG_TAG, mDetailMessage);
		}
	}

	/**
	 * Each byte becomes two uppercase hex digits and a space, so {0x0A, 0xFF} gives "0A FF ".
	 */
	private String toHexString(byte[] buffer) {
		String bufferString = "";

		for (int i = 0; i < buffer.length; i++) {
			String hexChar = Integer.toHexString(buffer[i] & 0xFF);

			if (hexChar.length() == 1) {
				hexChar = "0" + hexChar;
			}

			bufferString += hexChar.toUpperCase() + " ";
		}

		return bufferString;
	}

	/**
	 * Formats the first size bytes like toHexString. The 16-byte grouping joins lines with no
	 * separator, so 20 bytes give 20 space-terminated pairs in one run. The != tests hold because
	 * logLine is reset to the "" literal, while each append makes a new string.
	 */
	private String logBuffer(byte[] buffer, int size) {
		String logLines = "";
		String logLine = "";
		String hexChar;

		for (int i = 0; i < size; i++) {

			hexChar = Integer.toHexString(buffer[i] & 0xFF);

			if (hexChar.length() == 1) {
				hexChar = "0" + hexChar;
			}

			if (i % 16 == 0 && logLine != "") {
				logLines += logLine;
				logLine = "";
			}

			logLine += hexChar.toUpperCase() + " ";
		}

		if (logLine != "") {
			logLines += logLine;
		}

		return logLines;
	}
}
