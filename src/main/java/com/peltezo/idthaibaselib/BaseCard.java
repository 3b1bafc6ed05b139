/*
 * Wraps an ICardTerminal for card classes and adds two ways to exchange APDUs, over raw
 * ByteBuffers or as CommandAPDU and ResponseAPDU objects.
 */
package com.peltezo.idthaibaselib;

import java.nio.ByteBuffer;

public class BaseCard {

    private ICardTerminal terminal;

    public BaseCard(ICardTerminal terminal) {
        this.terminal = terminal;
    }

    public void disconnect() {
        terminal.disconnect();
    }

    public String getATR() {
        byte[] atr = this.terminal.getATR();
        if (atr != null) return Utils.bytesToHexString(atr, atr.length);
        return null;
    }

    public String getProtocol() {
        return null;
    }

    /**
     * Sends cmd's whole backing array, ignoring position and limit; res needs room for the reply
     * or put throws BufferOverflowException. Returns 0 when the terminal gives null.
     */
    protected int transmit(ByteBuffer cmd, ByteBuffer res) {
        byte[] response = this.terminal.transmit(cmd.array());
        if (response != null) {
            res.put(response);
            return response.length;
        }
        return 0;
    }

    protected ResponseAPDU transmit(CommandAPDU apdu) {
        byte[] capdu = apdu.getBytes();
        byte[] response = this.terminal.transmit(capdu);
        if (response != null) {
            return new ResponseAPDU(response);
        }
        return null;
    }
}
