/*
 * Per-revision card reader contract: getInfo or load fills the data that the getters then return.
 */
package com.peltezo.idthaibaselib;

import java.util.HashMap;

public interface IThaiNidCard {

    int getInfo();

    int load(boolean withValue, boolean withPhoto);

    String getValue(String name);

    HashMap<String, String> getProfile();

    byte[] getBytesPhoto();

    void setExtraFields(String chipID, String lasernumber);
}
