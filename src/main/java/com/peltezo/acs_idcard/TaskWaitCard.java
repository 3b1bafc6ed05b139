/*
 * Polls a card terminal on a background thread, and when a card is inserted reads it with
 * IDThaiBase, with this object receiving the load callbacks. Each event (reader init, insertion,
 * removal, progress, completion and error) is built into a JSONObject with an "Event" name.
 * setTerminal should come before start, because the init event is built once at thread start and
 * carries reader-not-found when no terminal is set. stop only asks the loop to end; isAlive tells
 * when it has.
 */
package com.peltezo.acs_idcard;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.peltezo.acs_idcard.utils.Utils;
import com.peltezo.idthaibaselib.ICardTerminal;
import com.peltezo.idthaibaselib.IDCardData;
import com.peltezo.idthaibaselib.IDThaiBase;
import com.peltezo.idthaibaselib.IDThaiBaseListener;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskWaitCard implements IDThaiBaseListener {

    private static final String TAG = "TaskWaitCard";
    private Context _context;
    /**
     * Read by the polling thread each round, so a terminal set after start is picked up on the
     * next poll.
     */
    private ICardTerminal _terminal;
    /**
     * Written from other threads, so volatile: the polling thread sees stop() on its next round.
     */
    private volatile boolean _quit;

    /**
     * True from the start of the polling thread until its loop has exited.
     */
    private volatile boolean _alive;

    public TaskWaitCard(Context context) {
        _context = context;
        _terminal = null;
        _quit = false;
        _alive = false;
    }

    /**
     * Each call starts a new thread and does not stop any earlier one.
     */
    public void start() {
        new Thread(new Runnable() {
            public void run() {
                threadWaitCard();
            }
        }).start();
    }

    public void setTerminal(ICardTerminal terminal) {
        _terminal = terminal;
    }

    /**
     * Events fire only when the card's presence changes, so a card that stays in is read only
     * once.
     */
    private void threadWaitCard() {
        Log.d(TAG, "Thread start!");
        boolean wasPresent = false;
        // Reset when the thread begins, so a stop() called before this point has no effect.
        _quit = false;
        _alive = true;
        responseOnInit();
        while (! _quit) {
            try {
                // 300 ms between polls; an interrupt only cuts the wait short.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            boolean present = false;
            if (_terminal != null)
                present = _terminal.isCardPresent();

            if (! wasPresent && present) {
                JSONObject info = new JSONObject();
                try {
                    info.put("Event", "OnCardInserted");
                    info.put("ReaderName", "OTG");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Loading runs on this polling thread, so the next presence check comes only after
                // loadData returns.
                IDThaiBase idThaiBase = new IDThaiBase(_terminal, this);
                idThaiBase.loadData(true, true);
                wasPresent = present;
            }

            if (wasPresent && ! present) {
                JSONObject info = new JSONObject();
                try {
                    info.put("Event", "OnCardRemoved");
                    info.put("ReaderName", "OTG");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                wasPresent = present;
            }
        }
        Log.d(TAG, "Thread stop!");
        _alive = false;
    }

    public void stop() {
        _quit = true;
    }

    public boolean isAlive() {
        return _alive;
    }

    @Override
    public void onIDThaiLoadProgress(int progress) {
        JSONObject info = new JSONObject();
        try {
            info.put("Event", "OnCardLoadProgress");
            info.put("Progress", Integer.toString(progress));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onIDThaiLoadCompleted(IDCardData data) {
        // The card's JSON is encoded as UTF-8 and then Base64; Base64.DEFAULT inserts line breaks
        // into long output. If encoding fails, encCardData stays null.
        String cardData = data.getJsonObject().toString();
        String encCardData = null;
        try {
            encCardData = Base64.encodeToString(cardData.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        JSONObject info = new JSONObject();
        try {
            info.put("Event", "OnCardLoadCompleted");
            info.put("Data", encCardData);
            info.put("PhotoImage", data.base64Photo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onIDThaiLoadError(int errCode, String message) {
        JSONObject info = new JSONObject();
        try {
            info.put("Event", "OnCardLoadError");
            info.put("Error", Integer.toString(errCode));
            info.put("Message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void responseOnInit() {
        final int ERR_SUCCESSFUL = 0;
        // Error code used when no terminal has been set; 0 means success.
        final int ERR_READER_NOT_FOUND = -9101;

        int error_code = ERR_SUCCESSFUL;
        String error_message = "OK";

        if (_terminal == null) {
            error_code = ERR_READER_NOT_FOUND;
        }

        if (error_code != ERR_SUCCESSFUL) {
            error_message = "Card reader not found";
        }

        JSONObject result = new JSONObject();

        try {
            result.put("Event", "OnReaderInit");
            result.put("MachineID", Utils.getMachineId(_context));
            result.put("OS", Utils.getVersionName(_context));
            result.put("Error", Integer.toString(error_code));
            result.put("Message", error_message);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

}
