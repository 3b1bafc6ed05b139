/*
 * Receives a card read's progress value, text messages, finished IDCardData, or error status with
 * text.
 */
package com.peltezo.idthaibaselib;

public interface IDCardListener {
    void onIDCardProgress(int value);

    void onIDCardMessage(String message);

    void onIDCardCompleted(IDCardData idCardData);

    void onIDCardError(int status, String error);
}
