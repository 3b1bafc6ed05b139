/*
 * Contract for an ID-card reader: open and close, auto-detection with profile and photo flags, and
 * listener registration.
 */
package com.peltezo.acs_idcard;

public interface IDReaderInterface {
    void startAutoDetect(boolean profile, boolean photo);
    void stopAutoDetect();
    boolean isConnected();

    void addListener(IDReaderListener listener);
    void removeListener(IDReaderListener listener);

    void open();
    void close();
    String getReaderInfo();
}
