/*
 * Abstracts a card reader: open and close, connection, card presence, and raw APDU exchange as
 * byte arrays.
 */
package com.peltezo.idthaibaselib;

public interface ICardTerminal {

    boolean open(Object ... params);
    boolean connect(String name);
    void disconnect();
    void close();
    byte[] getATR();
    byte[] transmit(byte[] bytes);
    boolean isCardPresent();
    int getBatteryLevel();
    String getName();
    String getSerialNumber();

}
