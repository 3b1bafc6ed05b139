package com.peltezo.readers;

/**
 * A reader is opened first; then a card is connected, APDU bytes are exchanged with transmit, and
 * the card is disconnected before close.
 */
public interface ICardTerminal {
	public boolean open(Object... args);
	public void close();
	public byte [] getATR();
	
	public boolean isCardPresent();
	public boolean connect(String protocol);
	public void disconnect();
	
	public byte [] transmit(byte[] apdu);
	public String getName();
	public String getSerialNumber();
	int getBatteryLevel();
}
