/*
 * Loads a Thai ID card through an ICardTerminal and reports the result to a list of
 * IDThaiBaseListener objects. taskLoadData runs the read on a TaskLoadCard background task. That
 * task calls back into this object's IDCardListener methods, which post progress, completion and
 * errors onto the main looper and then pass them to every listener in the list. loadData does the
 * same read on the calling thread, stores the result for getData and notifies the listeners
 * directly. getMessage turns the negative status codes from either path into text.
 */
package com.peltezo.idthaibaselib;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IDThaiBase implements IDCardListener {
    private ICardTerminal _terminal;
    private IDCardData    _data;
    private List<IDThaiBaseListener>	_listeners;

    /**
     * The given list is kept by reference, so later changes to it change who is notified.
     */
    public IDThaiBase(ICardTerminal terminal, List<IDThaiBaseListener> listener) {
        _listeners = listener;
        _terminal = terminal;
        _data = null;
    }
    public IDThaiBase(ICardTerminal terminal, IDThaiBaseListener listener) {
        _listeners = new ArrayList<IDThaiBaseListener>();
        _listeners.add(listener);
        _terminal = terminal;
        _data = null;
    }

    /**
     * Returns at once, and the result reaches the listeners only. _data is cleared so getData does
     * not report an earlier loadData result.
     */
    public void taskLoadData(boolean bData, boolean bPhoto) {
        TaskLoadCard task = new TaskLoadCard(this, _terminal);
        Boolean b[] = { bData, bPhoto };
        task.execute(b);
        _data = null;
    }

    /**
     * Blocks the calling thread for the whole read, while progress is still posted to the main
     * looper. A failure is reported only through the returned status, and the terminal is
     * disconnected on every path.
     */
    public int loadData(boolean bData, boolean bPhoto) {
        ThaiNidCard card = new ThaiNidCard(_terminal, this);
        int status = card.loadAll(bData, bPhoto);
        if (status == 0) {
            HashMap<String, String> map = card.getProfile();
            byte[] atr = _terminal.getATR();
            map.put("AtrString", Utils.bytesToHexString(atr, atr.length));
            byte[] photo = card.getPhoto();
            _data = new IDCardData(map, photo);
            for (IDThaiBaseListener listener : _listeners)
                listener.onIDThaiLoadCompleted(_data);
        }
        _terminal.disconnect();
        return status;
    }

    public IDCardData getData() {
        return _data;
    }

    @Override
    public void onIDCardProgress(final int progress) {
        // during load data this will be executed by separated thread(not in main thread)
        // need to inform UI main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (IDThaiBaseListener listener : _listeners)
                    listener.onIDThaiLoadProgress(progress);
            }
        });
    }
    /**
     * Text messages from the reader are dropped here.
     */
    @Override
    public void onIDCardMessage(String message) {
    }

    @Override
    public void onIDCardCompleted(final IDCardData data) {
        // during load data this will be executed by separated thread(not in main thread)
        // need to inform UI main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (IDThaiBaseListener listener : _listeners)
                    listener.onIDThaiLoadCompleted(data);
            }
        });
    }
    @Override
    public void onIDCardError(final int code, final String message) {
        // during load data this will be executed by separated thread(not in main thread)
        // need to inform UI main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (IDThaiBaseListener listener : _listeners)
                    listener.onIDThaiLoadError(code, message);
            }
        });
    }

    /**
     * Codes not listed, such as the reader's own -78xx and -77xx results, fall back to the generic
     * text.
     */
    public String getMessage(int status) {
        String msg = "Load card data failed";
        switch (status) {
            case -7901:
                msg = "Card not presented";
                break;
            case -7902:
                msg = "Connect to card failed";
                break;
            case -7903:
                msg = "Select MOI applet failed";
                break;
            case -7904:
                msg = "Unknow card data format";
                break;
        }
        return msg;
    }
}
