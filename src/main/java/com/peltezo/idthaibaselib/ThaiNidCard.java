/*
 * Detects the card revision and hands the read to the matching reader. loadAll connects and reads
 * the chip ID, and reads a laser number if its applet selects. It then selects the main applet,
 * reads four bytes and uses the fourth to choose ThaiNidRev2Card or ThaiNidRev3Card. The getters
 * forward to the chosen reader and return null when none was chosen, so they give results only
 * after loadAll.
 */
package com.peltezo.idthaibaselib;

import java.util.HashMap;

public class ThaiNidCard {

    private ICardTerminal terminal;
    private IThaiNidCard card;
    private IDCardListener _listener;

    public ThaiNidCard(ICardTerminal terminal, IDCardListener listener) {
        this.terminal = terminal;
        _listener = listener;
        card = null;
    }

    /**
     * Returns 0 on success; -7901 no card, -7902 connect failed, -7903 main applet not selected,
     * -7904 unknown document type or unreadable, or the status from the revision reader.
     */
    public int loadAll(boolean bData, boolean bPhoto) {
        // Cleared first, so a failed load leaves the getters returning null instead of an earlier
        // card's data.
        card = null;
        if (!terminal.isCardPresent()) return -7901;
        if (!terminal.connect("*")) return -7902;

        GlobalPlatformCard gpCard = new GlobalPlatformCard(terminal);
        String chipID = gpCard.getChipID();
        String laserNumber = null;

        // A failed select or read here is not an error, and the laser number then stays null.
        int sw = gpCard.selectApplet(Utils.hexStringToBytes("A000000084060002"));
        if ((sw & 0xFFFF ) == 0x9000) {
            byte[] response = gpCard.readBinary(0, 23);
            if (response != null)
                laserNumber = Utils.convertToUnicode(response,0,23).substring(7, 19);
        }

        sw = gpCard.selectApplet(Utils.hexStringToBytes("A000000054480001"));
        if ((sw & 0xFFFF) == 0x9000) {
            byte[] response = gpCard.readBlock(0, 0, 4);
            if (response != null) {
                byte docType = response[3];
                switch (docType) {
                    case '2':
                        card = new ThaiNidRev2Card(terminal, _listener);
                        break;
                    case '3':
                        card = new ThaiNidRev3Card(terminal, _listener);
                        break;
                }
                if (card != null) {
                    card.setExtraFields(chipID, laserNumber);
                    // With neither flag set, only the short getInfo summary is read. Otherwise
                    // load reads what the flags request.
                    if (bData || bPhoto)
                        return card.load(bData, bPhoto);
                    else
                        return card.getInfo();
                } else
                    return -7904;
            }
            // A failed block read after a good select leaves the document type unknown.
            return -7904;
        }
        return -7903;
    }

    public String getValue(String key) {
        if (card != null)
            return card.getValue(key);
        return null;
    }

    public HashMap<String, String> getProfile() {
        if (card != null)
            return card.getProfile();
        return null;
    }


    public byte[] getPhoto() {
        if (card != null)
            return card.getBytesPhoto();
        return null;
    }
}
