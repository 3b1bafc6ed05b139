/*
 * Callbacks for card presence, USB attach and detach, and load progress, completion with
 * IDCardData, or an error with its description.
 */
package com.peltezo.acs_idcard;

import com.peltezo.idthaibaselib.IDCardData;

public interface IDReaderListener {
    void onCardStatusChanged(boolean isPresent);
    void onUsbDeviceConnected();
    void onUsbDeviceDisconnected();
    void onCardLoadProgress(int percent);
    void onCardLoadCompleted(IDCardData data);
    void onCardLoadError(int errorCode, String description);
}
