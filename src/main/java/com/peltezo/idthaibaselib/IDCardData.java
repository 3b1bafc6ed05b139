/*
 * Carries one card's personal data as public string fields plus the raw photo bytes. The map
 * constructor copies fields from a string map with fixed keys and Base64-encodes the photo; the
 * other two constructors set only atrString and the photo. getRawData joins the fields with '#',
 * and getJsonObject writes them under JSON keys, three of which differ from the map keys: DocID
 * becomes NationalID, PhotoReference becomes PhotoRefNo and IssuerCode becomes IssuerID.
 */
package com.peltezo.idthaibaselib;

import android.util.Base64;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class IDCardData implements Serializable {

    public String atrString;
    public String formatVersion;
    public String nationalID;
    public String issuePlace;
    public String issueDate;
    public String expireDate;
    public String issuerID;
    public String thaiTitleName;
    public String thaiFirstName;
    public String thaiMiddleName;
    public String thaiLastName;
    public String englishTitleName;
    public String englishFirstName;
    public String englishMiddleName;
    public String englishLastName;
    public String birthDate;
    public String sex;
    public String address;
    public String moo;
    public String trok;
    public String soi;
    public String thanon;
    public String tumbol;
    public String amphur;
    public String province;
    public String requestNo;
    public String photoRefNo;
    public String cardType;
    public String chipID;
    public String laserID;
    /**
     * Set only by the map constructor, as Base64 without line breaks, or empty when there is no
     * photo; the other constructors leave it null.
     */
    public String base64Photo;
    private byte[] _bytesPhoto;
    private HashMap<String, String> _map = null;

    /**
     * Only atrString gets a value, the empty string; all other fields start null.
     */
    public IDCardData() {
        _bytesPhoto = null;
        _map = null;
        atrString = "";
    }

    /**
     * For filling the public fields one by one; the photo is kept, but base64Photo stays null.
     */
    public IDCardData(byte[] mBytesPhoto) {
        this._bytesPhoto = mBytesPhoto;
        this._map = null;
        this.atrString = "";
    }

    /**
     * A null map leaves atrString and every text field null, unlike the other constructors, which
     * set atrString to "".
     */
    public IDCardData(HashMap<String, String> mMap, byte[] mBytesPhoto) {
        this._bytesPhoto = mBytesPhoto;
        base64Photo = "";
        if (_bytesPhoto != null) {
            base64Photo = Base64.encodeToString(_bytesPhoto, Base64.NO_WRAP);
        }
        if (mMap != null) {
            this._map = mMap;

            // Each field copies one key; a key absent from the map gives null.
            this.atrString = this._map.get("AtrString");
            this.formatVersion = this._map.get("Version");
            this.nationalID = this._map.get("DocID");
            this.issuePlace = this._map.get("IssuePlace");
            this.issueDate = this._map.get("IssueDate");
            this.expireDate = this._map.get("ExpireDate");
            this.issuerID = this._map.get("IssuerCode");

            this.thaiTitleName = this._map.get("ThaiTitleName");
            this.thaiFirstName = this._map.get("ThaiFirstName");
            this.thaiMiddleName = this._map.get("ThaiMiddleName");
            this.thaiLastName = this._map.get("ThaiLastName");
            this.englishTitleName = this._map.get("EnglishTitleName");
            this.englishFirstName = this._map.get("EnglishFirstName");
            this.englishMiddleName = this._map.get("EnglishMiddleName");
            this.englishLastName = this._map.get("EnglishLastName");
            this.birthDate = this._map.get("Birthdate");
            this.sex = this._map.get("Sex");

            this.address = this._map.get("Address");
            this.moo = this._map.get("Moo");
            this.trok = this._map.get("Trok");
            this.soi = this._map.get("Soi");
            this.thanon = this._map.get("Thanon");
            this.tumbol = this._map.get("Tumbol");
            this.amphur = this._map.get("Amphur");
            this.province = this._map.get("Province");

            this.requestNo = this._map.get("RequestNo");
            this.photoRefNo = this._map.get("PhotoReference");
            this.cardType = this._map.get("CardType");
            this.chipID = this._map.get("ChipID");
            this.laserID = this._map.get("LaserID");
        }
    }

    /**
     * Joins 27 values with 26 '#' separators in a fixed order; null fields become the text "null",
     * and formatVersion, issuerID, cardType and the photo are left out. A '#' inside a value
     * shifts every later position for a reader splitting on it.
     */
    public String getRawData() {
        String data = nationalID + "#" + thaiTitleName + "#" + thaiFirstName + "#" + thaiMiddleName + "#" + thaiLastName;
        data += "#" + englishTitleName + "#" + englishFirstName + "#" + englishMiddleName + "#" + englishLastName;
        data += "#" + address + "#" + moo + "#" + trok + "#" + soi + "#" + thanon + "#" + tumbol + "#" + amphur + "#" + province;
        data += "#" + sex + "#" + birthDate + "#" + issuePlace + "#" + issueDate + "#" + expireDate + "#" + photoRefNo + "#" + requestNo + "#" + atrString;
        data += "#" + chipID + "#" + laserID;
        return data;
    }

    /**
     * org.json's put removes the key for a null value, so null fields are absent from the result
     * rather than written as null; the photo is not included.
     */
    public JSONObject getJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("AtrString", this.atrString);
            json.put("Version", this.formatVersion);
            json.put("NationalID", this.nationalID);
            json.put("IssuePlace", this.issuePlace);
            json.put("IssueDate", this.issueDate);
            json.put("ExpireDate", this.expireDate);
            json.put("IssuerID", this.issuerID);
            json.put("ThaiTitleName", this.thaiTitleName);
            json.put("ThaiFirstName", this.thaiFirstName);
            json.put("ThaiMiddleName", this.thaiMiddleName);
            json.put("ThaiLastName", this.thaiLastName);
            json.put("EnglishTitleName", this.englishTitleName);
            json.put("EnglishFirstName", this.englishFirstName);
            json.put("EnglishMiddleName", this.englishMiddleName);
            json.put("EnglishLastName", this.englishLastName);
            json.put("Birthdate", this.birthDate);
            json.put("Sex", this.sex);

            json.put("Address", this.address);
            json.put("Moo", this.moo);
            json.put("Trok", this.trok);
            json.put("Soi", this.soi);
            json.put("Thanon", this.thanon);
            json.put("Tumbol", this.tumbol);
            json.put("Amphur", this.amphur);
            json.put("Province", this.province);

            json.put("RequestNo", this.requestNo);
            json.put("PhotoRefNo", this.photoRefNo);
            json.put("CardType", this.cardType);
            json.put("ChipID", this.chipID);
            json.put("LaserID", this.laserID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Returns the stored array itself, not a copy, or null.
     */
    public byte[] getPhoto() {
        return this._bytesPhoto;
    }

    public HashMap<String, String> getMap() {
        return this._map;
    }

}
