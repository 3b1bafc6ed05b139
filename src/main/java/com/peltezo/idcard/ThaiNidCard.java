package com.peltezo.idcard;

import android.os.Handler;

import com.peltezo.idthaibaselib.ICardTerminal;
import com.peltezo.idthaibaselib.IDCardData;
import com.peltezo.idthaibaselib.IDCardListener;

import java.util.HashMap;

/**
 * Reads a Thai national ID card through idthaibaselib.ThaiNidCard and reports the read's progress
 * on a Handler (what 9000, arg1 9902, arg2 the percent).
 */
public class ThaiNidCard implements IDCardListener {
    private final com.peltezo.idthaibaselib.ThaiNidCard card;
    private Handler handler;
    private int status;

    public ThaiNidCard(ICardTerminal terminal) {
        card = new com.peltezo.idthaibaselib.ThaiNidCard(terminal, this);
    }

    /** Reads the profile, and the photo when asked; true when the card was read. */
    public boolean load(Handler handler, boolean photo) {
        // Set before loadAll, so progress during the read reaches this handler.
        this.handler = handler;
        status = card.loadAll(true, photo);
        // A zero status with no profile also counts as a failed read.
        return status == 0 && card.getProfile() != null;
    }

    /** The status of the last load: 0, or the card readers' error code (-7901 no card, ...). */
    public int getStatus() {
        return status;
    }

    public HashMap<String, String> getProfile() {
        return card.getProfile();
    }

    public byte[] getPhoto() {
        return card.getPhoto();
    }

    @Override
    public void onIDCardProgress(int value) {
        // Progress that arrives before load() sets a handler is dropped.
        if (handler != null) handler.obtainMessage(iCard.ID_MANAGER_EVENT, iCard.MESSAGE_ICC_PROGRESS, value).sendToTarget();
    }

    /**
     * Messages, completion and errors come through loadAll's return value and the getters instead.
     */
    @Override
    public void onIDCardMessage(String message) {
    }

    @Override
    public void onIDCardCompleted(IDCardData idCardData) {
    }

    @Override
    public void onIDCardError(int status, String error) {
    }
}
