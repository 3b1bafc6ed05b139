/*
 * Reader for revision-2 cards built on GlobalPlatformCard block reads. Each readData call
 * overwrites the shared buffer field, adds its size to progress and reports a percentage of
 * totalSize, so each read's bytes must be decoded before the next read. load reads personal data
 * from file 1, then address and photo reference from file 0, and optionally the photo from file 0
 * in chunks. getInfo reads only the ID, Thai name and expiry, with callbacks turned off. Results
 * stay in docFields and bytesPhoto until the next load or getInfo.
 */
package com.peltezo.idthaibaselib;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ThaiNidRev2Card extends GlobalPlatformCard implements IThaiNidCard {
    private HashMap<String, String> docFields = null;
    private byte[] bytesPhoto = null;
    private byte[] buffer = null;
    private IDCardListener _listener;
    private int totalSize;
    private int progress;
    private String _chipID;
    private String _laserID;

    public ThaiNidRev2Card(ICardTerminal terminal, IDCardListener listener) {
        super(terminal);
        docFields = new HashMap<String, String>();
        bytesPhoto = null;
        buffer = null;
        _listener = listener;
        _chipID = null;
        _laserID = null;
    }

    @Override
    public void setExtraFields(String chipID, String laserNumber){
        _chipID = chipID;
        _laserID = laserNumber;
    }

    @Override
    public int getInfo() {
        docFields.clear();
        // Clearing the listener silences progress and messages for this call and for every later
        // call on this object.
        _listener = null;
        bytesPhoto = null;
        // Offset 4 skips the four-character version that load reads first. 117 bytes are read, but
        // only the ID (13) and the Thai name (100) are decoded.
        if (!readData(1, 0x04, 117)) return -7820;
        String data = Utils.convertToUnicode(buffer, 0, 113);
        docFields.put("DocID", data.substring(0, 13));
        List<String> tns = Arrays.asList(data.substring(13, 113).trim().split("#"));
        docFields.put("ThaiTitleName", tns.get(0));
        docFields.put("ThaiFirstName", tns.get(1));
        docFields.put("ThaiMiddleName", tns.get(2));
        docFields.put("ThaiLastName", tns.get(3).trim());
        // 0x016F = 367 = 226 + 141, which is where load finds the expiry date in its second read.
        if (!readData(1, 0x016F, 8)) return -7821;
        data = Utils.convertToUnicode(buffer, 0, 8);
        docFields.put("ExpireDate", data);
        return 0;
    }

    @Override
    public int load(boolean bData, boolean bPhoto) {
        docFields.clear();
        bytesPhoto = null;
        buffer = null;

        totalSize = 0;
        progress = 0;
        // These totals match the reads below: 226 + 151 + 164 = 541 for data, and 20 * 250 + 118 =
        // 5118 for the photo. With data only, the first read reports 22600 / 541 = 41%.
        if (bData) totalSize += 541;
        if (bPhoto) totalSize += 5118;

        if (bData) {
            docFields.put("DocName", "National-ID (ICC)");
            docFields.put("Nationality", "THA");

            if (!readData(1, 0, 226))
                return -7801;

            String data = Utils.convertToUnicode(buffer, 0, 226);
            docFields.put("Version", data.substring(0, 4));
            docFields.put("DocID", data.substring(4, 17));
            // The trimmed 100-character name block needs at least four '#' parts. String.split
            // drops trailing empty parts, so fewer parts make get(3) throw.
            List<String> tns = Arrays.asList(data.substring(17, 117).trim().split("#"));
            docFields.put("ThaiTitleName", tns.get(0));
            docFields.put("ThaiFirstName", tns.get(1));
            docFields.put("ThaiMiddleName", tns.get(2));
            docFields.put("ThaiLastName", tns.get(3));
            String en = data.substring(117, 217);
            List<String> ens = Arrays.asList(en.split("#"));
            docFields.put("EnglishTitleName", ens.get(0));
            docFields.put("EnglishFirstName", ens.get(1));
            docFields.put("EnglishMiddleName", ens.get(2));
            docFields.put("EnglishLastName", ens.get(3).trim());
            docFields.put("Birthdate", data.substring(217, 225));
            docFields.put("Sex", data.substring(225, 226));

            // Continues file 1 at offset 226: 20 + 100 + 13 + 8 + 8 + 2 = 151 characters.
            if (!readData(1, 226, 151))
                return -7802;
            data = Utils.convertToUnicode(buffer, 0, 151);
            docFields.put("RequestNo", data.substring(0, 20));
            docFields.put("IssuePlace", data.substring(20, 120).trim());
            docFields.put("IssuerCode", data.substring(120, 133));
            docFields.put("IssueDate", data.substring(133, 141));
            docFields.put("ExpireDate", data.substring(141, 149));
            docFields.put("DocType", data.substring(149, 151));

            if (!readData(0, 4, 164))
                return -7803;
            data = Utils.convertToUnicode(buffer, 0, 164);
            // The address (before the photo reference) needs eight '#'-separated parts after
            // splitMoo, or the get calls below throw.
            List<String> temp = Arrays.asList(splitMoo(data.substring(0, 150)).split("#"));
            formatProfileString(temp);
            docFields.put("Address", temp.get(0));
            docFields.put("Moo", temp.get(1));
            docFields.put("Trok", temp.get(2));
            docFields.put("Soi", temp.get(3));
            docFields.put("Thanon", temp.get(4));
            docFields.put("Tumbol", temp.get(5));
            docFields.put("Amphur", temp.get(6));
            docFields.put("Province", temp.get(7).trim());
            docFields.put("PhotoReference", data.substring(150, 164));
            // Chip and laser values come from setExtraFields and are added only when data is
            // requested; either may be null.
            docFields.put("ChipID", _chipID);
            docFields.put("LaserID", _laserID);
        }
        if (bPhoto) {
            // photo is read in 20 chunks of 250 bytes plus a last chunk of 118 bytes
            int loadedSize = 0;
            int offSet = 379;
            final int chunkSize = 250;
            bytesPhoto = new byte[5118];
            int iLoop = 21;
            int size =chunkSize;
            while (iLoop-- > 0) {
                if (iLoop == 0) size = 118;
                if (!readData(0, offSet, size))
                    return -7700 - (21 - iLoop);
                System.arraycopy(buffer, 0, this.bytesPhoto, loadedSize, size);
                offSet += size;
                loadedSize += size;
            }
        }
        return 0;
    }

    @Override
    public String getValue(String key) {
        if (docFields != null)
            return docFields.get(key);
        return null;
    }

    @Override
    public HashMap<String, String> getProfile() {
        // Returns the live map, so callers that add entries, such as the ATR string, change this
        // object's fields.
        return docFields;
    }

    @Override
    public byte[] getBytesPhoto() {
        return bytesPhoto;
    }

    /**
     * Thread.interrupted also clears the interrupt flag. An interrupted thread stops before the
     * next block, and load returns that step's error code.
     */
    private boolean readData(int file, int offSet, int size) {
        if (Thread.interrupted()) {
            postMessage("User stop loading");
            return false;
        }
        buffer = readBlock(file, offSet, size);
        if (buffer == null) {
            postMessage(String.format("Load block %d offset %04X failed.", file, offSet));
            return false;
        }
        progress += size;

        setProgress(progress, totalSize);
        return true;
    }

    private void postMessage(String message) {
        if (_listener != null)
            _listener.onIDCardMessage(message);
    }

    private void setProgress(int progress, int total) {
        if (_listener != null) {
            // Multiplies before dividing to keep integer precision; for example, 5000 of 5659
            // gives 88. load makes no reads when neither flag is set, so a zero total never
            // reaches this line from load.
            int value = (progress * 100) / total;
            _listener.onIDCardProgress(value);
        }
    }

    /**
     * Inserts '#' before the Moo label when it appears after position 0, so the house number and
     * Moo become separate parts. If the label is at position 0 or absent, the text is unchanged.
     */
    private String splitMoo(String adr){
        String Moo = "หมู่ที่";
        String newAdr = adr;
        int index = newAdr.indexOf(Moo);
        if (index > 0) {
            StringBuilder builder = new StringBuilder(newAdr);
            builder.insert(index, '#');
            newAdr = builder.toString();
        }
        return newAdr;
    }

    /**
     * Strips each part's Thai label, and parts 5 and 6 each try two alternative labels. Part 0 is
     * left as it is. set works on the Arrays.asList view, although add would not.
     */
    private void formatProfileString(List<String> tns) {
        for (int i=0; i<tns.size(); i++) {
            String value;
            if (tns.get(i) == null) value = "";
            else value = tns.get(i);
            switch (i){
                case 1: value = trimTitleText("หมู่ที่", value); break;
                case 2: value = trimTitleText("ตรอก", value); break;
                case 3: value = trimTitleText("ซอย", value); break;
                case 4: value = trimTitleText("ถนน", value); break;
                case 5: value = trimTitleText("ตำบล", trimTitleText("แขวง", value)); break;
                case 6: value = trimTitleText("อำเภอ", trimTitleText("เขต", value)); break;
                case 7: value = trimTitleText("จังหวัด", value); break;
            }
            tns.set(i, value);
        }
    }
    /**
     * Removes text only when it is a leading prefix and trims what follows, so label + " 5"
     * becomes "5". Otherwise adr is returned unchanged.
     */
    private String trimTitleText(String text, String adr) {
        String newAdr;
        if ( (text.length() <= adr.length()) &&
                (adr.substring(0, text.length()).equals(text))) {
            newAdr = adr.substring(text.length(), adr.length()).trim();
        } else {
            newAdr = adr;
        }
        return newAdr;
    }
}
